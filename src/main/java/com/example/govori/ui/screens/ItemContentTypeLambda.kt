/*
 * Adapts a per-item content-type function to index lookups over the given list.
 */
package com.example.govori.ui.screens

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
