package com.example.govori.ui.screens

import com.example.govori.data.GroupIds
import com.example.govori.data.GroupWithCounts
import com.example.govori.sync.ActiveWorkspace
import com.example.govori.sync.CachedServerWorkspace

/**
 * Собирает список групп для списка на экране «Группы».
 * Чистая функция: принимает снимки данных, отдаёт список.
 *
 * Контракт:
 * - группы устройства попадают в результат первыми, в исходном порядке;
 * - серверные без локального зеркала дополняют список в конце (отсортированы по
 *   groupId);
 * - [filter] применяется как финальный фильтр.
 *
 * Проверка активного плана — «not expired» по `subscribeUntil > now`.
 */
fun buildGroupsList(
    deviceGroups: List<GroupWithCounts>,
    serverWorkspaces: List<CachedServerWorkspace>,
    active: ActiveWorkspace,
    filter: GroupsFilter = GroupsFilter.ALL,
    nowSeconds: Long = System.currentTimeMillis() / 1000,
    serverGroupFallbackName: (Int) -> String = { id -> "Серверная группа №$id" },
): List<GroupListItem> {
    // If two workspaces share a groupId, the later one in the list wins.
    val workspacesByGroupId = serverWorkspaces.associateBy { it.groupId }
    val deviceIds = deviceGroups.mapTo(HashSet()) { it.id }
    val deviceServerIds = deviceGroups.mapNotNullTo(HashSet()) { it.serverGroupId }

    val deviceItems = deviceGroups.map { g ->
        val mirror = workspacesByGroupId[g.serverGroupId ?: g.id]
        // belongsToOtherAccount looks up only the group's own id, not the linked id used for mirror.
        GroupListItem(
            id = g.id,
            name = g.name,
            isLocal = g.isLocal,
            isActive = active.isActive(g.id),
            onDevice = true,
            cardsCount = g.cardsCount,
            categoriesCount = g.categoriesCount,
            setsCount = g.setsCount,
            hasActivePlan = mirror.hasActivePlan(nowSeconds),
            belongsToOtherAccount = !g.isLocal && workspacesByGroupId[g.id] == null,
            needsServerMigration = g.isLocal && mirror.hasActivePlan(nowSeconds),
        )
    }

    // Counts are always zero for these rows. A null or blank displayName falls back to the
    // generated name.
    val serverOnlyItems = serverWorkspaces
        .filter { it.groupId !in deviceIds }
        // Серверные группы, на которые уже ссылается группа устройства,
        // показаны выше — не дублируем.
        .filter { it.groupId !in deviceServerIds }
        // Зеркала групп устройства отдельной строкой не показываем.
        .filter { !it.isDeviceMirror }
        // Оставляем только id из серверного диапазона.
        .filter { GroupIds.isServerBacked(it.groupId) }
        .sortedBy { it.groupId }
        .map { ws ->
            GroupListItem(
                id = ws.groupId,
                name = ws.displayName?.takeIf { it.isNotBlank() }
                    ?: serverGroupFallbackName(ws.groupId),
                isLocal = false,
                isActive = active.isActive(ws.groupId),
                onDevice = false,
                cardsCount = 0,
                categoriesCount = 0,
                setsCount = 0,
                hasActivePlan = ws.hasActivePlan(nowSeconds),
            )
        }

    // Because this filter runs after the merge, LOCAL never shows server-only rows, since all of
    // them have isLocal false.
    return (deviceItems + serverOnlyItems).filter { item ->
        when (filter) {
            GroupsFilter.ALL -> true
            GroupsFilter.SERVER -> !item.isLocal
            GroupsFilter.LOCAL -> item.isLocal
        }
    }
}

/**
 * A missing workspace or null subscribeUntil counts as 0. The strict comparison treats until ==
 * now as expired, so until 1000 with now 1000 gives false.
 */
private fun CachedServerWorkspace?.hasActivePlan(nowSeconds: Long): Boolean {
    val until = this?.subscribeUntil ?: 0L
    return until > nowSeconds
}
