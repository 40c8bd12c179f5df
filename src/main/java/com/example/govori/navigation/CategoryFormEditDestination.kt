package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.data.CategoryEntity
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.ui.screens.AdminTab
import com.example.govori.ui.screens.CategoryFormScreen
import com.example.govori.ui.viewmodels.CategoryViewModel

/**
 * Destination composable for editing an existing category.
 *
 * Handles category editing flow including:
 * - Loading existing category data by ID from navigation arguments
 * - Managing navigation back to admin panel with proper tab state
 *
 * @param categoryViewModel ViewModel for category operations
 * @param navigationViewModel ViewModel for navigation state management
 * @param navController Navigation controller for back navigation
 * @param categories List of available categories for lookup
 */
class CategoryFormEditDestination(
    private val categoryViewModel: CategoryViewModel,
    private val navigationViewModel: NavigationViewModel,
    private val navController: NavHostController,
    private val categories: State<List<CategoryEntity>>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument gives a null id, and no category matches it. An unknown id also finds
        // nothing. In both cases the form gets a null category and no preselected parent.
        val catId = entry.arguments?.getInt("categoryId")
        // This lookup reruns whenever the categories list changes, so the form follows the current
        // stored data.
        val category = categories.value.firstOrNull { it.id == catId }
        val parentForEdit = category?.parentId

        // As with creation, a save selects the callback's category and switches to the CARDS tab
        // before returning, so the admin panel lands on it.
        CategoryFormScreen(
            model = categoryViewModel,
            category = category,
            parentId = parentForEdit,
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
