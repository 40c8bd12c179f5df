/*
 * Builds the admin screen for one set. It reads the "setId" argument from the back-stack entry and
 * resets the admin tab to sets whenever that id changes. It then passes
 * AdminScreenWrapperRefactored a set of remembered callbacks. Each callback navigates through
 * navController, updates the admin tab in navigationViewModel before navigating, or calls a view
 * model directly. Dependencies are fixed at construction, so invoke can serve as a navigation
 * destination's content and run on every recomposition.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.presentation.screens.admin.AdminScreenWrapperRefactored
import com.example.govori.presentation.viewmodel.CardFormViewModel
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.presentation.viewmodel.SettingsViewModel
import com.example.govori.ui.screens.AdminTab
import com.example.govori.viewmodel.MainViewModel
import com.example.govori.viewmodel.UpdateViewModel

/**
 * Composable экран админки для выбранного набора (аргумент "setId").
 */
class GovoriNavGraphAdminContent(
    private val navigationViewModel: NavigationViewModel,
    private val mainViewModel: MainViewModel,
    private val settingsViewModel: SettingsViewModel,
    private val navController: NavHostController,
    private val cardFormViewModel: CardFormViewModel,
    private val selectedCategoryId: State<Int?>,
    private val onTakePhoto: () -> Unit,
    private val updateViewModel: UpdateViewModel,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // When the entry has no arguments, the composable returns and emits nothing. A Bundle that
        // lacks the "setId" key returns 0 from getInt instead, so 0 then reaches the wrapper as
        // the initial set id.
        val rawSetId = backStackEntry.arguments?.getInt("setId") ?: return
        // Перезапускается при смене набора
        LaunchedEffect(rawSetId) {
            // Runs on first composition and again for each new id, so opening set 4 after set 2
            // selects the SETS tab again.
            navigationViewModel.setAdminSelectedTab(AdminTab.SETS)
        }
        val prefs = mainViewModel.prefs
        // The tab is set to SETS before popping, so the destination being returned to already sees
        // that tab selected. Keying remember on both objects keeps one lambda instance across
        // recompositions until either object changes.
        val onBackToSets: () -> Unit = remember(navigationViewModel, navController) {
            {
                navigationViewModel.setAdminSelectedTab(AdminTab.SETS)
                navController.popBackStack()
            }
        }
        // Each navigation lambda is remembered per navController, so the wrapper gets stable
        // references that are rebuilt only when the controller itself changes.
        val onOpenSettings = remember(navController) { { navController.navigate(Route.Settings.path) } }
        val onOpenAccount = remember(navController) { { navController.navigate(Route.Account.path) } }
        val onOpenGroups = remember(navController) { { navController.navigate(Route.Groups.path) } }
        val onOpenTrash = remember(navController) { { navController.navigate(Route.Trash.path) } }
        val onOpenHistory = remember(navController) { { navController.navigate(Route.History.path) } }
        val onOpenTestDomain = remember(navController) { { navController.navigate("/test-domain") } }
        // Keyed on the State object, not its value, so the lambda reads selectedCategoryId.value
        // when invoked. If the category changes from 3 to 5 after composition, the form route is
        // still built with 5. resetAll runs before navigate, so the form view model is reset
        // before the form destination opens.
        val onCreateCard = remember(cardFormViewModel, navController, selectedCategoryId) {
            {
                cardFormViewModel.resetAll()
                navController.navigate(Route.CardForm.create(selectedCategoryId.value))
            }
        }
        val onEditCard = remember(navController) { { id: Int -> navController.navigate(Route.CardForm.withId(id)) } }
        // The path is built directly from the id, so id 7 gives "/cards/7"; the same pattern
        // produces "/categories/7" below.
        val onCardById = remember(navController) { { id: Int -> navController.navigate("/cards/$id") } }
        val onOpenCategoryForm = remember(navController) { { navController.navigate(Route.CategoryForm.path) } }
        // Category actions switch the admin tab to CARDS before navigating, while the set actions
        // below switch it to SETS.
        val onEditCategory = remember(navigationViewModel, navController) {
            { id: Int ->
                navigationViewModel.setAdminSelectedTab(AdminTab.CARDS)
                navController.navigate(Route.CategoryForm.withId(id))
            }
        }
        val onCategoryById = remember(navigationViewModel, navController) {
            { id: Int ->
                navigationViewModel.setAdminSelectedTab(AdminTab.CARDS)
                navController.navigate("/categories/$id")
            }
        }
        val onOpenSetForm = remember(navigationViewModel, navController) {
            {
                navigationViewModel.setAdminSelectedTab(AdminTab.SETS)
                navController.navigate(Route.SetForm.path)
            }
        }
        val onEditSet = remember(navigationViewModel, navController) {
            { id: Int ->
                navigationViewModel.setAdminSelectedTab(AdminTab.SETS)
                navController.navigate(Route.SetForm.withId(id))
            }
        }
        val onUseSet = remember(navController) { { id: Int -> navController.navigate(Route.SetUse.withId(id)) } }
        val onManageSet = remember(navController) { { id: Int -> navController.navigate(Route.AdminManageSet.withId(id)) } }
        // Forced because this check comes from an explicit admin action.
        val onCheckUpdates = remember(updateViewModel) { { updateViewModel.checkForUpdates(force = true) } }

        // rawSetId is passed only as the initial set id. The remaining arguments are the callbacks
        // built above, plus onTakePhoto passed through unchanged.
        AdminScreenWrapperRefactored(
            mainViewModel = mainViewModel,
            navigationViewModel = navigationViewModel,
            settingsViewModel = settingsViewModel,
            prefs = prefs,
            initialSetId = rawSetId,
            onBackToSets = onBackToSets,
            onNavigateToSettings = onOpenSettings,
            onNavigateToAccount = onOpenAccount,
            onNavigateToGroups = onOpenGroups,
            onNavigateToTrash = onOpenTrash,
            onNavigateToHistory = onOpenHistory,
            onNavigateToTestDomain = onOpenTestDomain,
            onNavigateToCardForm = onCreateCard,
            onTakePhoto = onTakePhoto,
            onNavigateToCardFormById = onEditCard,
            onNavigateToCardsById = onCardById,
            onNavigateToCategoryForm = onOpenCategoryForm,
            onNavigateToCategoryFormById = onEditCategory,
            onNavigateToCategoriesById = onCategoryById,
            onNavigateToSetForm = onOpenSetForm,
            onNavigateToSetFormById = onEditSet,
            onNavigateToSetUseById = onUseSet,
            onNavigateToAdminManageSetById = onManageSet,
            onCheckUpdates = onCheckUpdates
        )
    }
}
