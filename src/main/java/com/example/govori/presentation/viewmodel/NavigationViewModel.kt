/*
 * Holds screen-level UI state as separate private MutableStateFlows, each exposed read-only
 * through asStateFlow, so only this view model's methods can change it. Most setters replace a
 * single value. resetNavigationState returns navigation and crop state to its defaults, and the
 * size-adjust methods switch a mode flag together with which kind of item it targets. Hilt
 * supplies the instance through an empty injected constructor.
 */
package com.example.govori.presentation.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.example.govori.Screen
import com.example.govori.ui.screens.AdminTab
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * View model for navigation related states
 */
@HiltViewModel
class NavigationViewModel @Inject constructor() : ViewModel() {
    /**
     * Starts on Screen.Main, the same screen resetNavigationState returns to.
     */
    private val _currentScreen = MutableStateFlow(Screen.Main)
    val currentScreen: StateFlow<Screen> = _currentScreen.asStateFlow()

    /**
     * Null is both the initial value and the value after a reset.
     */
    private val _selectedCategoryId = MutableStateFlow<Int?>(null)
    val selectedCategoryId: StateFlow<Int?> = _selectedCategoryId.asStateFlow()

    private val _showAllCards = MutableStateFlow(false)
    val showAllCards: StateFlow<Boolean> = _showAllCards.asStateFlow()

    /**
     * Not cleared by resetNavigationState, so the last chosen admin tab survives a reset.
     */
    private val _adminSelectedTab = MutableStateFlow(AdminTab.CARDS) // Default to Cards tab
    val adminSelectedTab: StateFlow<AdminTab> = _adminSelectedTab.asStateFlow()

    /**
     * This id and the editing and set ids below start as null and go back to null on reset.
     */
    private val _viewingCardId = MutableStateFlow<Int?>(null)
    val viewingCardId: StateFlow<Int?> = _viewingCardId.asStateFlow()

    private val _editingCardId = MutableStateFlow<Int?>(null)
    val editingCardId: StateFlow<Int?> = _editingCardId.asStateFlow()

    private val _viewingSetId = MutableStateFlow<Int?>(null)
    val viewingSetId: StateFlow<Int?> = _viewingSetId.asStateFlow()
    
    /**
     * The crop-related flows below start empty or false and are cleared again by
     * resetNavigationState.
     */
    private val _cropReturnSource = MutableStateFlow<Screen?>(null)
    val cropReturnSource: StateFlow<Screen?> = _cropReturnSource.asStateFlow()
    
    private val _shouldOpenCropper = MutableStateFlow(false)
    val shouldOpenCropper: StateFlow<Boolean> = _shouldOpenCropper.asStateFlow()
    
    private val _cropImageUri = MutableStateFlow<Uri?>(null)
    val cropImageUri: StateFlow<Uri?> = _cropImageUri.asStateFlow()

    // Size adjust mode
    private val _isSizeAdjustMode = MutableStateFlow(false)
    val isSizeAdjustMode: StateFlow<Boolean> = _isSizeAdjustMode.asStateFlow()
    
    private val _sizeAdjustTarget = MutableStateFlow(SizeAdjustTarget.CATEGORIES)
    val sizeAdjustTarget: StateFlow<SizeAdjustTarget> = _sizeAdjustTarget.asStateFlow()
    
    enum class SizeAdjustTarget {
        CATEGORIES, CARDS
    }
    
    // Navigation related methods
    fun navigateTo(screen: Screen) {
        _currentScreen.value = screen
    }
    
    fun setSelectedCategory(categoryId: Int?) {
        _selectedCategoryId.value = categoryId
    }
    
    fun setShowAllCards(showAll: Boolean) {
        _showAllCards.value = showAll
    }
    
    fun setAdminSelectedTab(tab: AdminTab) {
        _adminSelectedTab.value = tab
    }
    
    fun setViewingCardId(cardId: Int?) {
        _viewingCardId.value = cardId
    }
    
    fun setEditingCardId(cardId: Int?) {
        _editingCardId.value = cardId
    }
    
    fun setViewingSetId(setId: Int?) {
        _viewingSetId.value = setId
    }
    
    fun setCropReturnSource(source: Screen?) {
        _cropReturnSource.value = source
    }
    
    fun setShouldOpenCropper(shouldOpen: Boolean) {
        _shouldOpenCropper.value = shouldOpen
    }
    
    fun setCropImageUri(uri: Uri?) {
        _cropImageUri.value = uri
    }
    
    /**
     * Resets nine flows one after another; each assignment emits on its own, so a collector
     * combining them may briefly see a mix of old and cleared values.
     */
    fun resetNavigationState() {
        _currentScreen.value = Screen.Main
        _selectedCategoryId.value = null
        _showAllCards.value = false
        _viewingCardId.value = null
        _editingCardId.value = null
        _viewingSetId.value = null
        _cropReturnSource.value = null
        _shouldOpenCropper.value = false
        _cropImageUri.value = null
    }

    /**
     * The target is set before the mode flag, so an observer reacting to the mode turning on
     * already sees the new target.
     */
    fun startSizeAdjust(target: SizeAdjustTarget) {
        _sizeAdjustTarget.value = target
        _isSizeAdjustMode.value = true
    }

    /**
     * The target stays as last set, and the next startSizeAdjust call overwrites it.
     */
    fun stopSizeAdjust() {
        _isSizeAdjustMode.value = false
    }
    
    /**
     * Flips between the two targets, so CATEGORIES becomes CARDS and CARDS becomes CATEGORIES,
     * whether or not size-adjust mode is active.
     */
    fun toggleSizeAdjustTarget() {
        _sizeAdjustTarget.value = if (_sizeAdjustTarget.value == SizeAdjustTarget.CATEGORIES) {
            SizeAdjustTarget.CARDS
        } else {
            SizeAdjustTarget.CATEGORIES
        }
    }
}
