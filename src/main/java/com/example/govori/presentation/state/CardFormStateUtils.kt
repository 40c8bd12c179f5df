package com.example.govori.presentation.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.govori.data.CardDao

/**
 * Composable функция для создания и запоминания CardFormStateHolder
 *
 * @param cardDao DAO объект для взаимодействия с данными карточек
 * @return Экземпляр CardFormStateHolder
 */
@Composable
fun rememberCardFormStateHolder(cardDao: CardDao): CardFormStateHolder {
    // Keyed on cardDao, so passing a different dao instance creates a new holder and drops the
    // form state. The instance lives in composition, not in a ViewModelStore.
    return remember(cardDao) { CardFormStateHolderImpl(cardDao) }
}

/**
 * Composable функция для получения CardFormStateHolder через ViewModel
 */
@Composable
fun cardFormStateHolder(cardDao: CardDao): CardFormStateHolder {
    // Явно получаем ViewModelStoreOwner
    val viewModelStoreOwner = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")

    // Создаем Factory для ViewModel
    val factory = viewModelFactory {
        // This runs only when the owner's store has no CardFormStateHolderImpl yet. An existing
        // instance keeps the cardDao it was created with, even if a different one is passed later.
        initializer {
            // The instance is scoped to the current ViewModelStoreOwner, so it survives
            // recomposition and configuration changes of that owner.
            CardFormStateHolderImpl(cardDao)
        }
    }

    // Получаем ViewModel
    return viewModel<CardFormStateHolderImpl>(
        viewModelStoreOwner = viewModelStoreOwner,
        factory = factory,
        extras = (viewModelStoreOwner as? HasDefaultViewModelProviderFactory)
            ?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    )
}
