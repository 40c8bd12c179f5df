package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.govori.ui.screens.CategoryDetailScreen

/**
 * Route body for one category's detail screen: add card opens the new-card form in this category,
 * edit opens the category form; both back and close-to-main simply pop this entry.
 */
internal class CategoryDetailRoute(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Without an arguments bundle nothing is drawn.
        val categoryId = backStackEntry.arguments?.getInt("categoryId") ?: return
        CategoryDetailScreen(
            categoryId = categoryId,
            onBack = { navController.popBackStack() },
            onAddCard = { targetCategoryId ->
                navController.navigate(Route.CardForm.create(targetCategoryId))
            },
            onEdit = { targetCategoryId ->
                navController.navigate(Route.CategoryForm.withId(targetCategoryId))
            },
            onCloseToMain = { navController.popBackStack() }
        )
    }
}
