/*
 * Renders the communicator history route by reading four State holders (history, statistics cards,
 * categories and sets) and passing their current lists to CommunicatorHistoryScreen. User actions
 * come back through callbacks: phrase edits and deletions go to MainViewModel, saving a phrase and
 * playing a card both end in playHistoryText, and back pops the navigation stack. The class
 * implements the composable (AnimatedContentScope, NavBackStackEntry) function type, so an
 * instance can stand wherever that signature is expected.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.data.CardEntity
import com.example.govori.data.CategoryEntity
import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.data.SetEntity
import com.example.govori.ui.screens.CommunicatorHistoryScreen
import com.example.govori.viewmodel.MainViewModel
import kotlin.collections.listOf

/**
 * ========================================
 * COMMUNICATOR HISTORY DESTINATION
 * ========================================
 * 
 * Назначение: Composable для экрана истории фраз коммуникатора
 * 
 * Как работает:
 * 1. Читает состояния истории, карточек статистики, категорий и наборов
 * 2. Передаёт обработчики редактирования, удаления и воспроизведения
 */
internal class CommunicatorHistoryDestination(
    private val mainViewModel: MainViewModel,
    private val navController: NavHostController,
    private val communicatorHistoryState: State<List<CommunicatorHistoryEntity>>,
    private val statisticsCardsState: State<List<CardEntity>>,
    private val categoriesState: State<List<CategoryEntity>>,
    private val setsState: State<List<SetEntity>>
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    /**
     * The scope and back stack entry are not used; every input comes from constructor-held states
     * and the view model.
     */
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Reading each State's value during composition subscribes this body to it, so a change in
        // any of the four lists recomposes the screen with fresh data.
        val history = communicatorHistoryState.value
        val statisticsCards = statisticsCardsState.value
        val categories = categoriesState.value
        val sets = setsState.value
        
        // onDelete gets a CommunicatorHistoryDeleteFunction instead of a lambda, with the same
        // forwarding effect. onSavePhrase passes the phrase text and its card ids to
        // playHistoryText, and onPlayCard builds the same call from one card: a card named X with
        // id N becomes playHistoryText(X, listOf(N)).
        CommunicatorHistoryScreen(
            history = history,
            cards = statisticsCards,
            categories = categories,
            sets = sets,
            onEditPhrase = { entry, newText ->
                mainViewModel.editHistoryPhrase(entry, newText)
            },
            onDelete = CommunicatorHistoryDeleteFunction(mainViewModel),
            onSavePhrase = { text, cardIds ->
                mainViewModel.playHistoryText(text, cardIds)
            },
            onPlayCard = { card ->
                mainViewModel.playHistoryText(card.name, listOf(card.id))
            },
            onBack = {
                navController.popBackStack()
            }
        )
    }
}
