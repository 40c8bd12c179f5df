package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.ui.screens.AdminTab
import com.example.govori.ui.screens.CategoryFormScreen
import com.example.govori.ui.viewmodels.CategoryViewModel

/**
 * Destination composable for creating a new category.
 *
 * Handles new category creation with proper context awareness:
 * - Uses current tab context if on CARDS tab, otherwise uses no parent (top-level)
 * - Manages navigation back to admin panel with proper tab state
 *
 * @param categoryViewModel ViewModel for category operations
 * @param navigationViewModel ViewModel for navigation state management
 * @param navController Navigation controller for back navigation
 * @param adminSelectedTab Current admin tab for context detection
 * @param selectedCategoryId Currently selected category for parent detection
 */
class CategoryFormNewDestination(
    private val categoryViewModel: CategoryViewModel,
    private val navigationViewModel: NavigationViewModel,
    private val navController: NavHostController,
    private val adminSelectedTab: State<AdminTab>,
    private val selectedCategoryId: State<Int?>
) {
    /**
     * Both states are read during composition, so a tab or selection change recomposes the form
     * with a new preselected parent.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val currentTab = adminSelectedTab.value
        // Only the CARDS tab nests a new category under the selected one. Any other tab, or no
        // selection, creates a top-level category.
        val parentForNew = if (currentTab == AdminTab.CARDS) selectedCategoryId.value else null

        // On save the admin panel is set to the CARDS tab with the callback's category selected
        // before popping, so the panel shows where the category landed.
        CategoryFormScreen(
            model = categoryViewModel,
            category = null,
            parentId = parentForNew,
            onCategorySaved = { parentIdToSelect ->
                navigationViewModel.setSelectedCategory(parentIdToSelect)
                navigationViewModel.setAdminSelectedTab(AdminTab.CARDS)
                navController.popBackStack()
            },
            onBack = {
                navController.popBackStack()
            }
        )
    }
}
