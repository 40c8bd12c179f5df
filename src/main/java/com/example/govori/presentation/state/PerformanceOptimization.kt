/*
 * Composable helpers that wrap derivedStateOf in remember, so that filtered, sorted, grouped or
 * validated values are rebuilt only when their remember keys change.
 */
package com.example.govori.presentation.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember

import kotlinx.coroutines.flow.StateFlow

// Performance optimization utilities for Compose state management

@Composable
fun <T, R> StateFlow<T>.collectAsDerivedState(
    calculation: (T) -> R
): State<R> {
    val state = collectAsState()
    // Keyed on the calculation instance, so a new lambda each recomposition rebuilds the derived
    // state; reading state.value inside makes it recompute on every emission.
    return remember(calculation) {
        derivedStateOf { calculation(state.value) }
    }
}

@Composable
fun <T> rememberFilteredListState(
    items: List<T>,
    filter: String,
    predicate: (T, String) -> Boolean
): State<List<T>> {
    return remember(items, filter, predicate) {
        derivedStateOf {
            // An empty filter skips the predicate and returns items itself.
            if (filter.isEmpty()) {
                items
            } else {
                items.filter { predicate(it, filter) }
            }
        }
    }
}

@Composable
fun <T> rememberSortedListState(
    items: List<T>,
    comparator: Comparator<T>
): State<List<T>> {
    return remember(items, comparator) {
        derivedStateOf {
            items.sortedWith(comparator)
        }
    }
}

@Composable
fun <T, K> rememberGroupedListState(
    items: List<T>,
    groupBy: (T) -> K
): State<Map<K, List<T>>> {
    return remember(items, groupBy) {
        derivedStateOf {
            items.groupBy(groupBy)
        }
    }
}

@Composable
fun <T> rememberMemoizedState(
    vararg keys: Any?,
    calculation: () -> T
): MemoizedState<T> {
    // A change in any key creates a fresh MemoizedState, which drops the cached value.
    return remember(*keys) {
        MemoizedState(calculation)
    }
}

@Composable
fun rememberValidationState(
    vararg dependencies: Any?,
    validation: () -> Boolean
): State<Boolean> {
    // The validation runs again when State objects it reads change; other captured values refresh
    // only when a dependency rebuilds this block.
    return remember(*dependencies) {
        derivedStateOf { validation() }
    }
}
