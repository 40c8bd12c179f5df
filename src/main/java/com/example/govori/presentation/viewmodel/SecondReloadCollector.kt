package com.example.govori.presentation.viewmodel

import kotlinx.coroutines.flow.FlowCollector

// Reloads the group-scoped settings on every emitted value.
internal class SecondReloadCollector(private val viewModel: SettingsViewModel) : FlowCollector<Int> {
    /**
     * The emitted Int is ignored; every emission reloads, so duplicate values still cause work.
     */
    override suspend fun emit(value: Int) {
        viewModel.reloadGroupScopedSettings()
    }
}
