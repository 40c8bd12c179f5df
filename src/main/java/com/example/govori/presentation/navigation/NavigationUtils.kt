package com.example.govori.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Remember функция для создания NavigationStateHolder
 */
@Composable
fun rememberNavigationStateHolder(): NavigationStateHolder {
    // This instance is a plain object held by composition, not a store-scoped ViewModel, so it is
    // lost on configuration change.
    return remember { NavigationStateHolderImpl() }
}

/**
 * Функция для получения NavigationStateHolder из ViewModel
 */
@Composable
fun navigationStateHolder(): NavigationStateHolder {
    // Scoped to the nearest ViewModelStoreOwner, so it survives configuration change and is shared
    // within that owner.
    return viewModel<NavigationStateHolderImpl>()
}
