package com.example.govori.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.ui.composables.TopAppBarComposable

@Composable
fun MainScreenWrapperTopBar(
    requirePatternForAdmin: Boolean,
    navController: NavController,
    navigationViewModel: NavigationViewModel,
    selectedCategoryParentId: Int?,
    showAdminMenu: Boolean,
    tabletLike: Boolean,
    panelVisible: Boolean
) {
    // Admin entry requires the pattern screen first when requirePatternForAdmin is true, otherwise
    // opens admin directly.
    TopAppBarComposable(
        onAdminClick = {
            if (requirePatternForAdmin) {
                navController.navigate(Route.PatternLock.path)
            } else {
                navController.navigate(Route.Admin.path)
            }
        },
        onCategorySelected = {
            navigationViewModel.setSelectedCategory(selectedCategoryParentId)
        },
        // On tablet layouts the admin menu is hidden while the side panel is visible
        showAdminMenu = showAdminMenu && (!tabletLike || !panelVisible),
    )
}
