/*
 * Maps a grid index to key(items[index]), so keys follow items, not positions.
 */
package com.example.govori.presentation.screens.admin

class CardsTabItemsKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
