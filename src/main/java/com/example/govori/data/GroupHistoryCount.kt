package com.example.govori.data

import androidx.room.ColumnInfo

/**
 * Число событий history в группе.
 */
data class GroupHistoryCount(
    @ColumnInfo(name = "groupId") val groupId: Int,
    @ColumnInfo(name = "eventsCount") val eventsCount: Int,
)
