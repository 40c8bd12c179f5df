/*
 * A function that ignores its argument and always returns null.
 */
package com.example.govori.presentation.screens.admin

internal object SetsItemsNullDefault : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
