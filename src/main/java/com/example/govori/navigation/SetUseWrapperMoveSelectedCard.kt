/*
 * Adapts a SelectedCardsViewModel into an (Int, Int) -> Unit function that passes both indices
 * unchanged to moveSelectedCard.
 */
package com.example.govori.navigation

import com.example.govori.presentation.viewmodel.SelectedCardsViewModel

class SetUseWrapperMoveSelectedCard(
    private val viewModel: SelectedCardsViewModel
) : (Int, Int) -> Unit {
    override fun invoke(fromIndex: Int, toIndex: Int) {
        viewModel.moveSelectedCard(fromIndex, toIndex)
    }
}
