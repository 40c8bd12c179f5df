/*
 * Prepares item lists for a student view: unavailable items are either dropped or moved after the
 * available ones, keeping the original order within each group.
 */
package com.example.govori.utils

fun <T> List<T>.visibleToStudent(
    showUnavailable: Boolean,
    isUnavailable: (T) -> Boolean,
): List<T> = if (showUnavailable) {
    orderUnavailableLast(isUnavailable)
} else {
    filterNot(isUnavailable)
}

fun <T> List<T>.orderUnavailableLast(isUnavailable: (T) -> Boolean): List<T> {
    if (size < 2) return this
    val available = ArrayList<T>(size)
    val unavailable = ArrayList<T>()
    for (item in this) {
        if (isUnavailable(item)) unavailable.add(item) else available.add(item)
    }
    // With fewer than two items or only one group present, the same list instance comes back
    // without a copy.
    if (unavailable.isEmpty() || available.isEmpty()) return this
    available.addAll(unavailable)
    return available
}
