package com.example.govori.ui.screens

import kotlin.jvm.internal.Lambda

/**
 * Maps a lazy-list index to the key of the item at that index.
 */
class TtsItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when the index is outside items; the key comes from the
     * item, not the index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
