/*
 * Turns drag gestures on one grid item into updates of shared Compose state, and into a drop when
 * the drag is released. Drag start records the dragged key, the touch point, the item's visible
 * offset and a snapshot of the items. Each drag step adds to the running offset and recomputes the
 * drop preview from that snapshot. Drag end passes the preview to handleAdminDrop only when both
 * the key and the preview are set. Both end and cancel then clear the same state, including move
 * mode.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.utils.SortOverride

import kotlin.collections.emptyList

internal class DragModifierHandler(
    private val isMoveModeSource: Boolean,
    private val itemKey: String,
    private val gridState: androidx.compose.foundation.lazy.grid.LazyGridState,
    private val mixedItems: List<CategoryGridItemModel>,
    private val draggedItemKey: MutableState<String?>,
    private val dragOffset: MutableState<Offset>,
    private val dragPointerOffset: MutableState<Offset>,
    private val dragStartItemOffset: MutableState<Offset>,
    private val dragItemsSnapshot: MutableState<List<CategoryGridItemModel>>,
    private val dropPreview: MutableState<AdminDropPreview?>,
    private val contextMenuItemKey: MutableState<String?>,
    private val currentParentCategoryId: Int?,
    private val parentCategoryIdForBackDrop: Int?,
    private val categories: List<CategoryEntity>,
    private val cards: List<Card>,
    private val categorySortOverrides: Map<Int, SortOverride>,
    private val cardSortOverrides: Map<Int, SortOverride>,
    private val onMoveCardInTree: (Int, Int?, Int) -> Unit,
    private val onMoveCategoryInTree: (Int, Int?, Int) -> Unit,
    private val onReorderItemsInTree: (List<AdminTreeSortOrderUpdate>) -> Unit,
    private val moveModeItemKey: MutableState<String?>,
    private val gridItem: CategoryGridItemModel
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Only an item already in move mode reacts; for any other item the handler returns at once
        // and no drag gesture is detected.
        if (!isMoveModeSource) return
        detectDragGestures(
            onDragStart = { offset ->

                onDragStart(offset)

            },
            onDragEnd = {

                onDragEnd()

            },
            onDragCancel = {

                onDragCancel()

            },
            onDrag = { change, offset ->

                onDrag(change, offset)

            }
        )
    }

    private fun onDragStart(offset: Offset) {
        draggedItemKey.value = itemKey
        dragOffset.value = Offset.Zero
        // detectDragGestures passes the touch position where the drag began, relative to this
        // item's input bounds, not a movement delta.
        dragPointerOffset.value = offset
        // Position of the dragged item in the grid when the drag began
        dragStartItemOffset.value = gridState.layoutInfo
            .visibleItemsInfo
            .firstOrNull { it.key == itemKey }
            ?.offset
            ?.let { itemOffset ->
                Offset(
                    x = itemOffset.x.toFloat(),
                    y = itemOffset.y.toFloat()
                )
            }
            ?: Offset.Zero
        // The preview and the drop read this snapshot, not mixedItems, so both work on the item
        // list as it stood when the drag began.
        dragItemsSnapshot.value = mixedItems
        dropPreview.value = null
        // Starting a drag also closes any context menu and clears a preview left over from an
        // earlier drag.
        contextMenuItemKey.value = null
    }

    private fun onDragEnd() {
        val draggedKey = draggedItemKey.value
        val preview = dropPreview.value
        // A drag whose steps never yielded a preview, or that was released before any step, drops
        // nothing and only resets.
        if (draggedKey != null && preview != null) {
            handleAdminDrop(
                sourceKey = draggedKey,
                dropPreview = preview,
                currentParentCategoryId = currentParentCategoryId,
                parentCategoryIdForBackDrop = parentCategoryIdForBackDrop,
                mixedItems = dragItemsSnapshot.value,
                categories = categories,
                cards = cards,
                categorySortOverrides = categorySortOverrides,
                cardSortOverrides = cardSortOverrides,
                onMoveCardInTree = onMoveCardInTree,
                onMoveCategoryInTree = onMoveCategoryInTree,
                onReorderItemsInTree = onReorderItemsInTree
            )
        }
        // Clearing moveModeItemKey ends move mode, so the item must enter move mode again before
        // it can be dragged again.
        moveModeItemKey.value = null
        draggedItemKey.value = null
        dropPreview.value = null
        dragOffset.value = Offset.Zero
        dragPointerOffset.value = Offset.Zero
        dragStartItemOffset.value = Offset.Zero
        dragItemsSnapshot.value = emptyList()
    }

    /**
     * Cancel skips the drop and runs the same reset as drag end.
     */
    private fun onDragCancel() {
        moveModeItemKey.value = null
        draggedItemKey.value = null
        dropPreview.value = null
        dragOffset.value = Offset.Zero
        dragPointerOffset.value = Offset.Zero
        dragStartItemOffset.value = Offset.Zero
        dragItemsSnapshot.value = emptyList()
    }

    private fun onDrag(change: PointerInputChange, offset: Offset) {
        // Consuming the change marks it as handled, so other pointer handlers that check for
        // consumption, such as a scrolling parent, do not act on it as well.
        change.consume()
        // The offset here is the delta since the previous event, so it is summed: deltas (5,0)
        // then (3,-2) give a total of (8,-2).
        dragOffset.value += offset
        // The preview is recomputed on every step and is replaced, not merged, so whatever the
        // last step produced is what drag end drops.
        dropPreview.value = resolveAdminDropPreview(
            gridState = gridState,
            draggedItemKey = itemKey,
            draggedItem = gridItem,
            dragStartItemOffset = dragStartItemOffset.value,
            dragPointerOffset = dragPointerOffset.value,
            dragOffset = dragOffset.value,
            mixedItems = dragItemsSnapshot.value,
            categories = categories
        )
    }
}
