package com.example.govori.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

/**
 * Данные фильтруются по активной группе: при смене группы запрос перезапускается.
 */
fun <T> PrefsManager.scopedToActiveGroup(
    query: (groupId: Int) -> Flow<T>
): Flow<T> {
    // flatMapLatest cancels the previous group's query as soon as a new group id arrives, so stale
    // rows never leak through.
    return activeGroupIdFlow.flatMapLatest { gid -> query(gid) }
}
