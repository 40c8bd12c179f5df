/*
 * Switches the admin screen's selected tab to CARDS through the navigation view model.
 */
package com.example.govori.navigation

import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.ui.screens.AdminTab

private suspend fun SelectCardsTab(navigationViewModel: NavigationViewModel) {
    navigationViewModel.setAdminSelectedTab(AdminTab.CARDS)
}
