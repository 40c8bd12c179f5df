package com.example.govori.sync

import com.example.govori.data.GroupWithCounts
import com.example.govori.network.DeviceRosterGroup

/** Пакет инвентаря устройства — только локальные группы (isLocal) и их объёмы. */
object DeviceRoster {
    fun build(
        groups: List<GroupWithCounts>,
        historyEventsByGroup: Map<Int, Int>,
        serverGroupOf: (Int) -> Int?,
    ): List<DeviceRosterGroup> =
        groups.filter { it.isLocal }.map { g ->
            DeviceRosterGroup(
                localId = g.id,
                name = g.name,
                serverGroupId = serverGroupOf(g.id),
                cards = g.cardsCount,
                categories = g.categoriesCount,
                builderSets = g.setsCount,
                historyEvents = historyEventsByGroup[g.id] ?: 0,
                lastOpenedAt = g.lastOpenedAt?.let { it / 1000 },
            )
        }
}
