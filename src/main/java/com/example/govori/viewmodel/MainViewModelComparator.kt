package com.example.govori.viewmodel

/**
 * [Comparator] that delegates to a comparison function.
 */
private class MainViewModelComparator<T>(private val function: (T, T) -> Int) : Comparator<T> {
    /**
     * The sign of the function's result alone decides the order.
     */
    override fun compare(a: T, b: T): Int = function(a, b)
}
