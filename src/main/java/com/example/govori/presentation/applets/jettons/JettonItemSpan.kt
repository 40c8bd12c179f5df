/*
 * Wraps a grid span function of scope, index and jetton as one taking only scope and index, with
 * the jetton read from items.
 */
package com.example.govori.presentation.applets.jettons

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class JettonItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Jetton) -> GridItemSpan,
    private val items: List<Jetton>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(gridScope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // Throws IndexOutOfBoundsException if index is outside items.
        val item = items[index]
        return span(gridScope, index, item)
    }
}
