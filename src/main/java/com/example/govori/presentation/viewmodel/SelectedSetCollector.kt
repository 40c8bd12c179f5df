/*
 * Mirrors each emitted set into the view model's selected set id, writing null when the emitted
 * set is null.
 */
package com.example.govori.presentation.viewmodel

import com.example.govori.domain.model.Set
import kotlinx.coroutines.flow.FlowCollector

internal class SelectedSetCollector(
    private val model: CardsViewModel
) : FlowCollector<Set?> {
    override suspend fun emit(value: Set?) {
        model._selectedSetId.value = value?.id
    }
}
