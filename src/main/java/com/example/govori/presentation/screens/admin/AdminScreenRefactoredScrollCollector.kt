package com.example.govori.presentation.screens.admin

import kotlin.Pair
import kotlin.Unit
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * SAM-класс для отслеживания состояния скролла
 */
private class AdminScreenRefactoredScrollCollector(
    private val previousIndex: Ref.IntRef,
    private val previousScrollOffset: Ref.IntRef,
    private val onScrollStateChanged: (Boolean) -> Unit
) : FlowCollector<Pair<Int, Int>> {
    /**
     * Compares each (index, offset) pair with the previous one. Example: after (3, 80), (3, 120)
     * means down, (4, 0) means down, and (2, 500) means up.
     */
    override suspend fun emit(value: Pair<Int, Int>) {
        val (currentIndex, currentOffset) = value
        
        // Определяем направление скролла
        val isScrollingDown = when {
            // Если индекс увеличился (скролл на следующий элемент)
            currentIndex > previousIndex.element -> true
            // Если тот же элемент, но позиция сместилась вниз
            currentIndex == previousIndex.element && currentOffset > previousScrollOffset.element -> true
            // Иначе (скролл вверх или без изменений)
            else -> false
        }
        
        // Called on every emission, so an unchanged position still reports false.
        onScrollStateChanged(isScrollingDown)
        
        // The stored values are updated after the callback, so the next comparison uses this pair.
        previousIndex.element = currentIndex
        previousScrollOffset.element = currentOffset
    }
}
