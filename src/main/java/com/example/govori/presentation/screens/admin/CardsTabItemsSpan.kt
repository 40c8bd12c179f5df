/*
 * Lets a per-item span lambda serve an index-based grid: invoke looks up items[index] and calls
 * span with the given LazyGridItemSpanScope as receiver, returning its GridItemSpan.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class CardsTabItemsSpan<T>(
    private val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    private val items: List<T>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(lazyGridItemSpanScope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(lazyGridItemSpanScope, items[index])
    }
}
