/*
 * Runs calculation lazily on the first read of value, then returns the cached result until
 * invalidate is called.
 */
package com.example.govori.presentation.state

class MemoizedState<T>(private val calculation: () -> T) {
    private var cachedValue: T? = null
    /**
     * Kept apart from cachedValue so that a null result is also cached.
     */
    private var isCalculated = false
    
    val value: T
        get() {
            if (!isCalculated) {
                cachedValue = calculation()
                isCalculated = true
            }
            return cachedValue as T
        }
    
    fun invalidate() {
        isCalculated = false
        cachedValue = null
    }
}
