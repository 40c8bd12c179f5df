package com.example.govori.ui.screens

/** Запись порядка сортировки для элемента дерева в панели админа. */
data class AdminTreeSortOrderUpdate(
    val itemType: String,
    val itemId: Int,
    val sortOrder: Int,
    val boost: Int = 0,
)
