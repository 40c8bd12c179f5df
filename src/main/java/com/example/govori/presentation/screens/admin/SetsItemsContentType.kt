/*
 * Maps a list index to the content type the given function returns for that set.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.data.SetEntity

internal class SetsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<SetEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
