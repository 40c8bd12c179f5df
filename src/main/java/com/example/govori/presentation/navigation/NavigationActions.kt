/*
 * Declares the navigation commands that callers can issue. Each form method takes an optional id,
 * which is null by default.
 */
package com.example.govori.presentation.navigation

import com.example.govori.Screen

interface NavigationActions {
    fun navigateTo(screen: Screen)
    fun navigateToRoot()
    fun navigateToWithClear(screen: Screen)
    fun navigateBack()
    fun navigateToCardForm(cardId: Int? = null)
    fun navigateToCategoryForm(categoryId: Int? = null)
    fun navigateToSetForm(setId: Int? = null)
    fun navigateToSettings()
    fun navigateToAdmin()
}
