/*
 * Writes each set ID it receives, including null, straight into the view model's active set ID
 * state.
 */
package com.example.govori.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveSetCollector(private val viewModel: SetViewModel) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        viewModel._activeSetId.value = value
    }
}
