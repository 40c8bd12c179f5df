package com.example.govori.presentation.viewmodel

import kotlinx.coroutines.flow.FlowCollector

// Reloads the group-scoped settings on every emitted value.
internal class FirstReloadCollector(private val viewModel: SettingsViewModel) : FlowCollector<Int> {
    /**
     * The emitted Int is ignored; any emission, even a repeat of the same value, triggers a full
     * reload.
     */
    override suspend fun emit(value: Int) {
        viewModel.reloadGroupScopedSettings()
    }
}
