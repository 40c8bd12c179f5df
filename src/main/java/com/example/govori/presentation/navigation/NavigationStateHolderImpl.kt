/*
 * Keeps a StateFlow of NavigationState in step with a NavController that is attached after
 * construction. Until attachNavController runs, and after detachNavController, every action is a
 * silent no-op. Each action sets isLoading, navigates by a route string, then calls
 * updateNavigationState. That call recomputes the current screen, the stack and the back flag, and
 * clears isLoading. The destination listener added on attach calls the same update, so the state
 * also follows navigation started elsewhere, such as system back.
 */
package com.example.govori.presentation.navigation

import androidx.lifecycle.ViewModel
import androidx.navigation.NavController
import com.example.govori.Screen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ViewModel для управления NavigationController
 * Сохраняет состояние навигации через конфигурационные изменения
 */
class NavigationStateHolderImpl : ViewModel(), NavigationStateHolder {
    
    /**
     * Only this class writes the state; outside code sees the read-only view below.
     */
    private val _state = MutableStateFlow(NavigationState())
    override val state: StateFlow<NavigationState> = _state.asStateFlow()
    
    /**
     * Null before attach and after detach; each action checks it with ?.let.
     */
    private var navController: NavController? = null
    
    override val actions = object : NavigationActions {
        override fun navigateTo(screen: Screen) {
            navController?.let { controller ->
                _state.value = _state.value.copy(isLoading = true)
                // Main and any screen not listed fall through to "/". CardForm here always opens
                // the new-card route, never an edit route.
                val route = when (screen) {
                    Screen.Admin -> "/admin"
                    Screen.Settings -> "/settings"
                    Screen.CardForm -> "/cards/new"
                    Screen.CategoryForm -> "/categories/new"
                    Screen.SetForm -> "/sets/new"
                    else -> "/"
                }
                controller.navigate(route)
                // The listener may report the same screen as well. updateNavigationState appends
                // only when the screen differs from currentScreen, so a repeat report leaves the
                // stack unchanged.
                updateNavigationState(screen)
            }
        }
        
        // Does nothing, not even set isLoading, when there is no previous entry to pop.
        override fun navigateBack() {
            navController?.let { controller ->
                if (controller.previousBackStackEntry != null) {
                    _state.value = _state.value.copy(isLoading = true)
                    controller.popBackStack()
                    // Called without a screen, so currentScreen and navigationStack stay as they
                    // are; the new screen arrives through the destination listener.
                    updateNavigationState()
                }
            }
        }
        
        override fun navigateToWithClear(screen: Screen) {
            navController?.let { controller ->
                _state.value = _state.value.copy(isLoading = true)
                // Only Admin and Settings have their own routes here; Main and everything else go
                // to "/".
                val route = when (screen) {
                    Screen.Admin -> "/admin"
                    Screen.Settings -> "/settings"
                    else -> "/"
                }
                // popUpTo the start destination with inclusive = true removes every entry
                // including the start, so the new route ends up alone on the back stack.
                controller.navigate(route) {
                    // Очищаем весь стек
                    popUpTo(controller.graph.startDestinationId) {
                        inclusive = true
                    }
                }
                // clearStack makes navigationStack a one-element list holding this screen.
                updateNavigationState(screen, clearStack = true)
            }
        }
        
        override fun navigateToRoot() {
            // Main reaches "/" through the else branch of navigateToWithClear.
            navigateToWithClear(Screen.Main)
        }
        
        override fun navigateToAdmin() {
            navigateTo(Screen.Admin)
        }
        
        override fun navigateToSettings() {
            navigateTo(Screen.Settings)
        }
        
        override fun navigateToCardForm(cardId: Int?) {
            navController?.let { controller ->
                _state.value = _state.value.copy(isLoading = true)
                // A non-null id opens the edit route, for example 7 gives "/cards/7"; null opens
                // "/cards/new". Both report Screen.CardForm.
                controller.navigate(
                    if (cardId != null) "/cards/$cardId" 
                    else "/cards/new"
                )
                updateNavigationState(Screen.CardForm)
            }
        }
        
        override fun navigateToCategoryForm(categoryId: Int?) {
            navController?.let { controller ->
                _state.value = _state.value.copy(isLoading = true)
                controller.navigate(
                    if (categoryId != null) "/categories/$categoryId" 
                    else "/categories/new"
                )
                updateNavigationState(Screen.CategoryForm)
            }
        }
        
        override fun navigateToSetForm(setId: Int?) {
            navController?.let { controller ->
                _state.value = _state.value.copy(isLoading = true)
                controller.navigate(
                    if (setId != null) "/sets/$setId" 
                    else "/sets/new"
                )
                updateNavigationState(Screen.SetForm)
            }
        }
    }
    
    /**
     * Привязка NavController к ViewModel
     */
    override fun attachNavController(navController: NavController) {
        // The controller is kept for the actions above, and the listener mirrors its destination
        // changes into the state.
        this.navController = navController
        
        // Слушаем изменения навигации для синхронизации состояния
        navController.addOnDestinationChangedListener { _, destination, _ ->
            val screen = when (destination.route) {
                "/" -> Screen.Main
                "/admin" -> Screen.Admin
                "/settings" -> Screen.Settings
                "/cards/new", "/cards/{cardId}" -> Screen.CardForm
                "/categories/new", "/categories/{categoryId}" -> Screen.CategoryForm
                "/sets/new", "/sets/{setId}" -> Screen.SetForm
                else -> Screen.Main
            }
            // destination.route is the declared pattern, such as "/cards/{cardId}", not the
            // filled-in path. Any unmatched route counts as Main.
            updateNavigationState(screen)
        }
    }
    
    /**
     * Отвязывание NavController (при уничтожении)
     */
    override fun detachNavController() {
        navController = null
    }
    
    /**
     * With a null screen, the current screen is kept and the stack is left alone.
     */
    private fun updateNavigationState(
        currentScreen: Screen? = null, 
        clearStack: Boolean = false
    ) {
        val currentState = _state.value
        val newScreen = currentScreen ?: currentState.currentScreen
        
        // Example: with currentScreen Main and stack [Main], navigateTo(Admin) gives [Main,
        // Admin], and a second report of Admin keeps it. navigateToWithClear(Settings) gives
        // [Settings].
        val newStack = when {
            clearStack -> listOf(newScreen)
            currentScreen != null && currentScreen != currentState.currentScreen -> {
                currentState.navigationStack + newScreen
            }
            else -> currentState.navigationStack
        }
        
        // canNavigateBack comes from the controller's real back stack, not from navigationStack,
        // and is false while no controller is attached. isLoading is always cleared here.
        _state.value = currentState.copy(
            currentScreen = newScreen,
            navigationStack = newStack,
            canNavigateBack = navController?.previousBackStackEntry != null,
            isLoading = false
        )
    }
}
