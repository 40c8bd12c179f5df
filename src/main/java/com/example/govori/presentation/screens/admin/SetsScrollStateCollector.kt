/*
 * Receives index and offset pairs and reports whether the list moved down since the previous pair.
 * It then stores the pair as the baseline for the next comparison.
 */
package com.example.govori.presentation.screens.admin

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

private class SetsScrollStateCollector(
    private val previousIndex: Ref.IntRef,
    private val previousScrollOffset: Ref.IntRef,
    private val onScrollStateChanged: (Boolean) -> Unit
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        // An unchanged pair counts as not scrolling down, so (3, 40) after (3, 40) reports false.
        val scrollingDown =
            index > previousIndex.element ||
                (index == previousIndex.element && offset > previousScrollOffset.element)
        onScrollStateChanged(scrollingDown)
        previousIndex.element = index
        previousScrollOffset.element = offset
    }
}
