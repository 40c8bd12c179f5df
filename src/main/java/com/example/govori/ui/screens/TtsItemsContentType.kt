/*
 * Adapts a per-item content-type function to index lookup: invoke(index) applies it to
 * items[index].
 */
package com.example.govori.ui.screens

import kotlin.jvm.internal.Lambda

class TtsItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
