/*
 * Builds the conversation screen for one navigation destination by reading the conversation id
 * from the back-stack arguments and handing it to ConversationRoute, together with the observed
 * statistics cards, categories and selected cards. Reading the three State values through
 * delegation here makes any change to them recompose this destination. The reset callback clears
 * the selected category in NavigationViewModel and then empties the selection held by
 * SelectedCardsViewModel.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.data.CardEntity
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.presentation.viewmodel.SelectedCardsViewModel
import com.example.govori.viewmodel.MainViewModel

@Composable
fun AnimatedContentScope.ConversationDestination(
    backStackEntry: NavBackStackEntry,
    mainViewModel: MainViewModel,
    navController: NavHostController,
    communicator: @Composable (Boolean, Boolean) -> Unit,
    cards: List<Card>,
    navigationViewModel: NavigationViewModel,
    selectedCardsViewModel: SelectedCardsViewModel,
    statisticsCardsDelegate: State<List<CardEntity>>,
    categoriesDelegate: State<List<CategoryEntity>>,
    selectedCardsDelegate: State<List<Card>>
) {
    // With no argument bundle the id falls back to 0, and Bundle.getInt also returns 0 for a
    // missing key, so 0 stands for both cases.
    val conversationId = backStackEntry.arguments?.getInt("conversationId") ?: 0
    val statisticsCards by statisticsCardsDelegate
    val categories by categoriesDelegate
    val selectedCards by selectedCardsDelegate
    
    // Only the number of selected cards reaches the route, not the cards themselves.
    ConversationRoute(
        mainViewModel = mainViewModel,
        navController = navController,
        conversationId = conversationId,
        cards = statisticsCards,
        communicator = communicator,
        categories = categories,
        domainCards = cards,
        panelSelectionCount = selectedCards.size,
        onCommunicatorReset = {
            navigationViewModel.setSelectedCategory(null)
            selectedCardsViewModel.clearSelectedCards()
        }
    )
}
