package com.example.govori.presentation.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// Card and category width are kept in sync.
fun SettingsViewModel.updateCardWidthDp(newValue: Float) {
    viewModelScope.launch {
        // Width is clamped to 50..300, e.g. 20 becomes 50 and 400 becomes 300.
        val clamped = newValue.coerceIn(50f, 300f)
        _cardWidthDp.value = clamped
        _categoryWidthDp.value = clamped
        prefsManager.cardWidthDp = clamped
        prefsManager.categoryWidthDp = clamped
    }
}
