/*
 * Maps a list index to the key the given function returns for that set.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.data.SetEntity

internal class SetsItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<SetEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
