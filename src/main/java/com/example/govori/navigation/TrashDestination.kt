/*
 * Renders the trash route by reading three State holders of deleted cards, categories and sets and
 * passing their current lists to TrashScreen. Each item type has a restore callback and a
 * hard-delete callback. Each one forwards the id the screen supplies to that type's own view
 * model: CardsViewModel, CategoriesViewModel or SetsViewModel. Back pops the navigation stack.
 * This route works with domain models and the presentation view models, not MainViewModel.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.domain.model.Card
import com.example.govori.domain.model.Category
import com.example.govori.domain.model.Set
import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.presentation.viewmodel.CategoriesViewModel
import com.example.govori.presentation.viewmodel.SetsViewModel
import com.example.govori.ui.screens.TrashScreen

/**
 * ========================================
 * TRASH DESTINATION
 * ========================================
 * 
 * Назначение: Composable для экрана мусорной корзины
 * 
 * Как работает:
 * 1. Получает состояния удалённых карточек/категорий/наборов
 * 2. 6 обработчиков: restore + hardDelete для каждого типа
 * 3. TrashScreen показывает удалённые элементы
 * 
 * Методы:
 * - restoreCard/hardDeleteCard: возврат или окончательное удаление карточки
 * - restoreCategory/hardDeleteCategory: то же для категорий
 * - restoreSet/hardDeleteSet: то же для наборов
 */
internal class TrashDestination(
    private val cardsViewModel: CardsViewModel,
    private val domainCategoriesViewModel: CategoriesViewModel,
    private val setsViewModel: SetsViewModel,
    private val navController: NavHostController,
    private val deletedCardsState: State<List<Card>>,
    private val deletedCategoriesState: State<List<Category>>,
    private val deletedSetsState: State<List<Set>>
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    /**
     * The scope and back stack entry are unused, and no arguments are read from the route.
     */
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Reading the values here ties recomposition to each state, so whenever any of the three
        // lists changes, TrashScreen is recomposed with the new contents.
        val deletedCards = deletedCardsState.value
        val deletedCategories = deletedCategoriesState.value
        val deletedSets = deletedSetsState.value
        
        // Each callback receives only an id, not the item, and hands it to the matching view
        // model. Set here is the imported domain model type, which shadows kotlin.collections.Set
        // within this file.
        TrashScreen(
            cards = deletedCards,
            categories = deletedCategories,
            sets = deletedSets,
            onRestoreCard = { cardId ->
                cardsViewModel.restoreCard(cardId)
            },
            onHardDeleteCard = { cardId ->
                cardsViewModel.hardDeleteCard(cardId)
            },
            onRestoreCategory = { categoryId ->
                domainCategoriesViewModel.restoreCategory(categoryId)
            },
            onHardDeleteCategory = { categoryId ->
                domainCategoriesViewModel.hardDeleteCategory(categoryId)
            },
            onRestoreSet = { setId ->
                setsViewModel.restoreSet(setId)
            },
            onHardDeleteSet = { setId ->
                setsViewModel.hardDeleteSet(setId)
            },
            onBack = {
                navController.popBackStack()
            }
        )
    }
}
