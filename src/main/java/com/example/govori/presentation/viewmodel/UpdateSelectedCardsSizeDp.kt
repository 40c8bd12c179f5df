package com.example.govori.presentation.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun SettingsViewModel.updateSelectedCardsSizeDp(newValue: Float) {
    viewModelScope.launch {
        // Size is clamped to 50..150, so 200 is stored as 150.
        val clamped = newValue.coerceIn(50f, 150f)
        _selectedCardsSizeDp.value = clamped
        prefsManager.selectedCardsSizeDp = clamped
    }
}
