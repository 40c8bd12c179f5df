/*
 * Each entry carries the label shown for it in the groups list.
 */
package com.example.govori.ui.screens

enum class GroupsFilter(val title: String) {
    ALL("Все"),
    SERVER("Серверные"),
    LOCAL("Локальные")
}
