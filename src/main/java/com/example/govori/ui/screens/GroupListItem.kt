package com.example.govori.ui.screens

/**
 * Row model for the group list; the two defaulted flags let callers that don't track account
 * binding or migration omit them.
 */
data class GroupListItem(
    val id: Int,
    val name: String,
    val isLocal: Boolean,
    val isActive: Boolean,
    val onDevice: Boolean,
    val cardsCount: Int,
    val categoriesCount: Int,
    val setsCount: Int,
    val hasActivePlan: Boolean,
    /** Группа привязана к другому аккаунту. */
    val belongsToOtherAccount: Boolean = false,
    /** Группу нужно перенести на сервер. */
    val needsServerMigration: Boolean = false
)
