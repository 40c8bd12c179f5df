/*
 * Index-to-item adapter for content types: invoke(index) returns contentType applied to
 * items[index].
 */
package com.example.govori.ui.screens

import kotlin.jvm.internal.Lambda

class TtsItemsContentType2(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
