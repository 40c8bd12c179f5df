package com.example.govori.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.ui.composables.TopAppBarComposable

@Composable
fun SetUseWrapperTopBar(
    requirePatternForAdmin: State<Boolean>,
    navController: NavController,
    navigationViewModel: NavigationViewModel,
    selectedCategoryParentId: Int?,
    tabletLike: Boolean,
    panelVisible: Boolean
) {
    // Reading requirePatternForAdmin.value at click time lets the remembered lambda see later
    // changes without being recreated.
    val onAdminClick = remember(requirePatternForAdmin, navController) {
        {
            if (requirePatternForAdmin.value) {
                navController.navigate(Route.PatternLock.path)
            } else {
                navController.navigate(Route.Admin.path)
            }
        }
    }
    // Keyed on the parent id so the remembered lambda never assigns a stale value.
    val onSelectCategory = remember(navigationViewModel, selectedCategoryParentId) {
        {
            navigationViewModel.setSelectedCategory(selectedCategoryParentId)
        }
    }
    TopAppBarComposable(
        onAdminClick = onAdminClick,
        onCategorySelected = onSelectCategory,
        showAdminMenu = !tabletLike || !panelVisible,
    )
}
