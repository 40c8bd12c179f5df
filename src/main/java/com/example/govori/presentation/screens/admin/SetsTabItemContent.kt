/*
 * Renders one row of the admin sets list. It takes the set at the given position in items, finds
 * where that set currently sits in displayedSets, and draws a set row with callbacks routed to
 * AdminScreenActions. In sort mode, a drag handle comes first; its semantics actions and pointer
 * handler receive the shared displayedSets, and the pointer handler also receives isDragging.
 * Values held in MutableState are read at composition, while items and activeSet stay fixed for
 * the instance.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.govori.data.SetEntity
import com.example.govori.domain.model.Set
import com.example.govori.ui.composables.SetListItem

/**
 * Содержимое строки списка наборов в LazyColumn.
 *
 * displayedSets, sortMode и isDragging передаются как MutableState,
 * остальные поля — значения на момент создания строки.
 */
internal class SetsTabItemContent(
    private val items: List<SetEntity>,
    private val displayedSets: MutableState<List<SetEntity>>,
    private val actions: AdminScreenActions,
    private val activeSet: Set?,
    private val sortMode: MutableState<Boolean>,
    private val isDragging: MutableState<Boolean>
) {
    /** Текущий индекс набора ищется по id в displayedSets (-1, если не найден). */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index addresses items, not displayedSets, so the two lists may order sets differently.
        val item = items[index]
        // Matching by id maps between the two orders. For example, if items is [A, B] and
        // displayedSets is [B, A], index 0 gives A and currentIndex 1. The result is -1 when the
        // id is absent.
        val currentIndex =
            displayedSets.value.indexOfFirst { it.id == item.id }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reading sortMode.value during composition makes this row recompose when sort mode
            // toggles.
            if (sortMode.value) {
                // pointerInput is keyed on item.id, so the gesture handler restarts only if this
                // row shows a different set.
                Icon(
                    Icons.Default.DragHandle,
                    contentDescription = "Перетащить набор ${item.name}",
                    modifier = Modifier
                        .padding(horizontal = 8.dp)
                        .size(32.dp)
                        .testTag("setDragHandle_${item.id}")
                        .semantics {
                            // currentIndex is captured at composition, so these actions see the
                            // position from the latest recomposition.
                            SetAccessibilityActions(currentIndex, item, actions, displayedSets)(this)
                        }
                        .pointerInput(item.id, SetsDragHandler(isDragging, actions, displayedSets, item)),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // weight(1f) gives the row the width left after the optional handle. isActive is false
            // when activeSet is null.
            SetListItem(
                set = item,
                isActive = activeSet?.id == item.id,
                onSetSelected = SetManageAction(actions, item),
                onEdit = SetEditAction(actions, item),
                onDelete = { actions.onDeleteSet(item.id) },
                onToggleFavorite = SetActivateAction(actions, item),
                modifier = Modifier.weight(1f)
            )
        }
    }
}
