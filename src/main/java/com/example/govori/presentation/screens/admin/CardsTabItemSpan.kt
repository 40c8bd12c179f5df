/*
 * Turns a span function that takes an item into one that takes its index, passing the scope
 * through unchanged.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class CardsTabItemSpan(private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan, private val items: List<Any>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An out-of-range index throws in the list lookup before span runs.
        return span(scope, items[index])
    }
}
