/*
 * Immutable value grouping a trash item type, an id and a name.
 */
package com.example.govori.ui.screens

internal data class PendingHardDelete(val type: TrashItemType, val id: Int, val name: String)
