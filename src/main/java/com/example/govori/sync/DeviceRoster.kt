/*
 * Builds the device inventory sent to the server from local groups only, with one entry per group
 * carrying its counts.
 */
package com.example.govori.sync

import com.example.govori.data.GroupWithCounts
import com.example.govori.network.DeviceRosterGroup

/** Пакет инвентаря устройства — только локальные группы (isLocal) и их объёмы. */
object DeviceRoster {
    /**
     * A group with no history entry defaults to zero events; lastOpenedAt is integer-divided by
     * 1000, so 12345 becomes 12.
     */
    fun build(
        groups: List<GroupWithCounts>,
        historyEventsByGroup: Map<Int, Int>,
        serverGroupOf: (Int) -> Int?,
    ): List<DeviceRosterGroup> =
        groups.filter { it.isLocal }.map { g ->
            DeviceRosterGroup(
                local_id = g.id,
                name = g.name,
                server_group_id = serverGroupOf(g.id),
                cards = g.cardsCount,
                categories = g.categoriesCount,
                sets = g.setsCount,
                history_events = historyEventsByGroup[g.id] ?: 0,
                last_used_at = g.lastOpenedAt?.let { it / 1000 },
            )
        }
}
