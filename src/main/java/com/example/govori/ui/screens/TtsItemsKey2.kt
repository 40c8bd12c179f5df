/*
 * Turns a list index into a key by calling key on items[index].
 */
package com.example.govori.ui.screens

import kotlin.jvm.internal.Lambda

class TtsItemsKey2(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
