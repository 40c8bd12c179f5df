package com.example.govori.presentation.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// Card and category spacing are kept in sync.
fun SettingsViewModel.updateCardSpacingH(newValue: Float) {
    viewModelScope.launch {
        // Values outside 0..50 are clamped, e.g. 72 becomes 50 and -3 becomes 0.
        val clamped = newValue.coerceIn(0f, 50f)
        _cardSpacingH.value = clamped
        _categorySpacingH.value = clamped
        prefsManager.cardSpacingH = clamped
        prefsManager.categorySpacingH = clamped
    }
}
