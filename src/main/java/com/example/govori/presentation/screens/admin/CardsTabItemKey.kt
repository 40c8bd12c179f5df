/*
 * Turns a key function that takes an item into one that takes the item's list index.
 */
package com.example.govori.presentation.screens.admin

class CardsTabItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
