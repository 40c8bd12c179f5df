/*
 * Turns a per-item key function into a lookup by index into a fixed list.
 */
package com.example.govori.ui.screens

private class MessengerListItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(
        index: Int,
    ): Any? = key(items[index])

}
