/*
 * Renders the main screen's top app bar. Its add action goes to the pattern-lock route when
 * requirePatternForAdmin is set, and otherwise goes straight to the admin route.
 */
package com.example.govori.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.example.govori.ui.composables.TopAppBarComposable

@Composable
internal fun MainScreenWrapperContent(
    showAdminMenu: Boolean,
    tabletLike: Boolean,
    panelVisible: Boolean,
    navController: NavController,
    requirePatternForAdmin: Boolean,
    onOpenMessengerHome: (() -> Unit)?
) {
    // The menu is hidden on tablet-like layouts while the panel is visible. For example,
    // tabletLike true and panelVisible true give false even when showAdminMenu is true.
    TopAppBarComposable(
        onAddActionClick = {
            if (requirePatternForAdmin) {
                navController.navigate(Route.PatternLock.path)
            } else {
                navController.navigate(Route.Admin.path)
            }
        },
        onBackClick = null,
        showMenu = showAdminMenu && (!tabletLike || !panelVisible),
        onMessengerClick = onOpenMessengerHome,
    )
}
