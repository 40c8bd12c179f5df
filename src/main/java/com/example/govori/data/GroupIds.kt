package com.example.govori.data

/**
 * Хелпер для работы с локальными (отрицательными) id групп.
 *
 * Серверные группы живут с id ≥ 1; локальные — с id ≤ -1.
 */
object GroupIds {
    /** ID дефолтной локальной группы. */
    const val DEFAULT_LOCAL = -1

    /**
     * Выдаёт следующий отрицательный id для локальной группы: на единицу
     * меньше последнего выданного (или -1, если локальных id ещё нет).
     */
    fun nextLocalId(lastIssuedId: Int?): Int = ((lastIssuedId ?: 0).coerceAtMost(0)) - 1

    /**
     * Zero counts as neither local nor server-backed, so isLocal and isServerBacked can both be
     * false.
     */
    fun isLocal(groupId: Int): Boolean = groupId < 0
    fun isServerBacked(groupId: Int): Boolean = groupId > 0
}
