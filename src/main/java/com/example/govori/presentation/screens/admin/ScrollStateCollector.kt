/*
 * Turns a stream of (first visible index, scroll offset) pairs into a scrolling-down flag. The
 * previous pair lives in caller-owned IntRef holders, so it persists between emissions and the
 * caller can seed it.
 */
package com.example.govori.presentation.screens.admin

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class ScrollStateCollector(
    private val previousIndex: Ref.IntRef,
    private val previousScrollOffset: Ref.IntRef,
    private val onScrollStateChanged: (Boolean) -> Unit
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(scrollState: Pair<Int, Int>) {
        val (firstIndex, scrollOffset) = scrollState
        
        // Определяем направление скролла
        val isScrollingDown = when {
            // A tie on the index falls back to the offset: (3, 40) then (3, 10) gives false, and
            // an unchanged pair also gives false.
            firstIndex > previousIndex.element -> true
            firstIndex < previousIndex.element -> false
            else -> scrollOffset > previousScrollOffset.element
        }
        
        onScrollStateChanged(isScrollingDown)
        
        previousIndex.element = firstIndex
        previousScrollOffset.element = scrollOffset
    }
}
