/*
 * Private wrapper that passes a selected-card move between two indices to the view model.
 */
package com.example.govori.navigation

import com.example.govori.presentation.viewmodel.SelectedCardsViewModel

private fun moveSelectedCard(viewModel: SelectedCardsViewModel, from: Int, to: Int) = viewModel.moveSelectedCard(from, to)
