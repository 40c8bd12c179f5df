/*
 * Adapts a CardsViewModel into an (Int) -> Unit function that passes the given card id to
 * deleteCard.
 */
package com.example.govori.navigation

import com.example.govori.presentation.viewmodel.CardsViewModel

class MainScreenWrapperDeleteCard(
    private val viewModel: CardsViewModel
) : (Int) -> Unit {
    override fun invoke(cardId: Int) {
        viewModel.deleteCard(cardId)
    }
}
