/*
 * Holds the admin screen's state as one immutable value: the loaded cards, categories and sets,
 * the chosen tab, sort, theme and view mode, search text, loading and error status, items marked
 * for deletion, the active set with its card IDs, and category or set filters. As a data class, a
 * new state is made with copy, changing only the named fields.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.data.CategoryEntity
import com.example.govori.data.SetEntity
import com.example.govori.domain.model.Card
import com.example.govori.domain.model.Set
import com.example.govori.ui.screens.AdminTab
import com.example.govori.ui.screens.CardSortMethod
import com.example.govori.ui.theme.ThemeMode

/**
 * Every property has a default, so AdminScreenState() gives empty lists, no error, no filters and
 * null for each item marked for deletion.
 */
data class AdminScreenState(
    val cards: List<Card> = emptyList(),
    val categories: List<CategoryEntity> = emptyList(),
    val sets: List<SetEntity> = emptyList(),
    val selectedTab: AdminTab = AdminTab.CARDS,
    val cardSortMethod: CardSortMethod = CardSortMethod.CUSTOM_ORDER,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val viewMode: AdminViewMode = AdminViewMode.LIST,
    val searchText: String = "",

    val searchQuery: String = "",
    val isLoading: Boolean = false,
    val isBusy: Boolean = false,
    val error: String? = null,

    val cardToDelete: Card? = null,
    val categoryToDelete: CategoryEntity? = null,
    val setToDelete: SetEntity? = null,

    val activeSet: Set? = null,
    val showMenuVisible: Boolean = false,
    val unavailableCardIds: List<Int> = emptyList(),
    val showUnavailableCardsInActiveSet: Boolean = false,

    // Filters
    val selectedCategoryId: Int? = null,
    val selectedSetId: Int? = null,
    val showOnlyActiveSet: Boolean = false,
    val showOnlyNotInActiveSet: Boolean = false,
    
    // Helper IDs set
    val activeSetCardIds: List<Int> = emptyList(),

    // Selected Set details
    val selectedSetCardIds: List<Int> = emptyList(),
    val selectedSetCategoryIds: List<Int> = emptyList(),
    
    val listVersion: Int = 0
)
