/*
 * Builds the content of the admin destination. The class is built once with view models, state
 * holders and two callbacks. Each time it is invoked during composition, it turns those into
 * navigation lambdas and passes them to AdminScreenWrapperRefactored. Each lambda either pushes a
 * path on the NavHostController, or first sets the selected admin tab on NavigationViewModel and
 * then navigates. The messenger settings State is read when this content composes, and the
 * selected category State is read only when the card form is opened.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.govori.messenger.MessengerSettings
import com.example.govori.messenger.dialoguesListIsStartScreen
import com.example.govori.presentation.screens.admin.AdminScreenWrapperRefactored
import com.example.govori.presentation.viewmodel.CardFormViewModel
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.presentation.viewmodel.SettingsViewModel
import com.example.govori.ui.screens.AdminTab
import com.example.govori.viewmodel.MainViewModel
import com.example.govori.viewmodel.UpdateViewModel

internal class AdminScreenContent(
    private val mainViewModel: MainViewModel,
    private val navigationViewModel: NavigationViewModel,
    private val settingsViewModel: SettingsViewModel,
    private val openModeHome: () -> Unit,
    private val navController: NavHostController,
    private val cardFormViewModel: CardFormViewModel,
    private val selectedCategoryIdState: State<Int?>,
    private val onTakePhoto: () -> Unit,
    private val updateViewModel: UpdateViewModel,
    private val messengerSettingsState: State<MessengerSettings>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val prefs = mainViewModel.prefs
        // Reading the State through `by` happens during composition, so a change of messenger
        // settings recomposes this content and recomputes dialoguesListIsStartScreen from the new
        // mode.
        val messengerSettings by messengerSettingsState
        val dialoguesListIsStartScreen = dialoguesListIsStartScreen(messengerSettings.mode)
        // Each callback is remembered, keyed on the objects it captures, so the same lambda
        // instance survives recompositions and is rebuilt only if one of those keys changes.
        val onSettings = remember(navController) { { navController.navigate(Route.Settings.path) } }
        val onAccount = remember(navController) { { navController.navigate(Route.Account.path) } }
        val onGroups = remember(navController) { { navController.navigate(Route.Groups.path) } }
        val onTrash = remember(navController) { { navController.navigate(Route.Trash.path) } }
        val onHistory = remember(navController) { { navController.navigate(Route.History.path) } }
        // This and some later routes are raw strings rather than Route helpers; for example,
        // onCardsById with id 5 navigates to "/cards/5".
        val onTestDomain = remember(navController) { { navController.navigate("/test-domain") } }
        // selectedCategoryIdState.value is read inside the lambda, at click time, so the route
        // carries whatever category is selected then, and it may be null.
        // cardFormViewModel.resetAll runs before the navigate call.
        val onCardForm = remember(cardFormViewModel, navController, selectedCategoryIdState) {
            { cardFormViewModel.resetAll(); navController.navigate(Route.CardForm.create(selectedCategoryIdState.value)) }
        }
        val onCardFormById = remember(navController) {
            { id: Int -> navController.navigate(Route.CardForm.withId(id)) }
        }
        val onCardsById = remember(navController) {
            { id: Int -> navController.navigate("/cards/$id") }
        }
        val onCategoryForm = remember(navController) {
            { navController.navigate(Route.CategoryForm.path) }
        }
        // The tab is stored on the shared NavigationViewModel before the form route is pushed, so
        // the CARDS tab is recorded as the admin screen's selected tab while the form is shown.
        val onCategoryFormById = remember(navigationViewModel, navController) {
            { id: Int ->
                navigationViewModel.setAdminSelectedTab(AdminTab.CARDS)
                navController.navigate(Route.CategoryForm.withId(id))
            }
        }
        // The category list by id also records the CARDS tab first, then navigates to a path built
        // from the id, such as "/categories/3" for id 3.
        val onCategoriesById = remember(navigationViewModel, navController) {
            { id: Int ->
                navigationViewModel.setAdminSelectedTab(AdminTab.CARDS)
                navController.navigate("/categories/$id")
            }
        }
        // The set callbacks follow the same order as the category ones but record AdminTab.SETS.
        val onSetForm = remember(navigationViewModel, navController) {
            {
                navigationViewModel.setAdminSelectedTab(AdminTab.SETS)
                navController.navigate(Route.SetForm.path)
            }
        }
        val onSetFormById = remember(navigationViewModel, navController) {
            { id: Int ->
                navigationViewModel.setAdminSelectedTab(AdminTab.SETS)
                navController.navigate(Route.SetForm.withId(id))
            }
        }
        // Opening a set for use or for management only navigates and leaves the selected tab
        // unchanged.
        val onSetUseById = remember(navController) {
            { id: Int -> navController.navigate(Route.SetUse.withId(id)) }
        }
        val onAdminManageSetById = remember(navController) {
            { id: Int -> navController.navigate(Route.AdminManageSet.withId(id)) }
        }
        // The check started from this screen always passes force = true.
        val onCheckUpdates = remember(updateViewModel) {
            { updateViewModel.checkForUpdates(force = true) }
        }
        // openModeHome and onTakePhoto are passed straight from the constructor, and every other
        // navigation callback is one of the remembered lambdas above.
        AdminScreenWrapperRefactored(
            mainViewModel = mainViewModel,
            navigationViewModel = navigationViewModel,
            settingsViewModel = settingsViewModel,
            prefs = prefs,
            dialoguesListIsStartScreen = dialoguesListIsStartScreen,
            onNavigateToMessenger = openModeHome,
            onNavigateToSettings = onSettings,
            onNavigateToAccount = onAccount,
            onNavigateToGroups = onGroups,
            onNavigateToTrash = onTrash,
            onNavigateToHistory = onHistory,
            onNavigateToTestDomain = onTestDomain,
            onNavigateToCardForm = onCardForm,
            onTakePhoto = onTakePhoto,
            onNavigateToCardFormById = onCardFormById,
            onNavigateToCardsById = onCardsById,
            onNavigateToCategoryForm = onCategoryForm,
            onNavigateToCategoryFormById = onCategoryFormById,
            onNavigateToCategoriesById = onCategoriesById,
            onNavigateToSetForm = onSetForm,
            onNavigateToSetFormById = onSetFormById,
            onNavigateToSetUseById = onSetUseById,
            onNavigateToAdminManageSetById = onAdminManageSetById,
            onCheckUpdates = onCheckUpdates
        )
    }
}
