package com.example.govori.presentation.state

import kotlinx.coroutines.flow.StateFlow

/**
 * Интерфейс для управления состоянием формы создания/редактирования карточки
 */
interface CardFormStateHolder {
    /**
     * This is read-only for callers. All changes go through actions.
     */
    val state: StateFlow<CardFormState>
    val actions: CardFormActions
}
