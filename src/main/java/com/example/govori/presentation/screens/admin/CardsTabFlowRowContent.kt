package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.DismissDirection
import androidx.compose.material.DismissValue
import androidx.compose.material.SwipeToDismiss
import androidx.compose.material.rememberDismissState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.ui.composables.CardGridItem
import com.example.govori.ui.screens.CardSortMethod

// Content of the cards FlowRow: swipeable items while an active set is shown, plain grid items otherwise.
internal class CardsTabFlowRowContent(
    private val shownCards: List<Card>,
    private val unavailableSet: HashSet<Int>,
    private val viewedSetCardIdsSet: HashSet<Int>,
    private val hasActiveSet: Boolean,
    private val isAllCardsCategoryMode: Boolean,
    private val showUnavailableCardsInActiveSet: Boolean,
    private val actions: AdminScreenActions,
    private val cardSortMethod: CardSortMethod,
    private val showOnlyActiveSet: Boolean,
    private val activeSetIdsSet: HashSet<Int>,
    private val showOnlyNotInActiveSet: Boolean,
    private val usesGlobalAvailability: Boolean,
    private val categories: List<CategoryEntity>
) : Function3<FlowRowScope, Composer, Int, Unit> {
    /**
     * Renders one item per entry of shownCards in list order; an empty list emits nothing but
     * still balances the trace start and end.
     */
    override fun invoke(scope: FlowRowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C:AdminScreenRefactored.kt#v4ba9l")
        // Bits 0x11 of changed equal 0x10 only when the caller reports no changed inputs, so a
        // skipping composer can reuse the last output instead of rebuilding every card.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1207127401, changed, -1, "com.example.govori.presentation.screens.admin.CardsTabContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AdminScreenRefactored.kt:1110)"
            )
        }
        for (card in shownCards) {
            // Keying the movable group by card.id lets each card keep its remembered state and
            // dismiss state when the list is reordered or filtered; duplicate ids in shownCards
            // would give two groups the same key.
            composer.startMovableGroup(1633454266, card.id)
            sourceInformation(composer, "")
            val isUnavailable = unavailableSet.contains(card.id)
            val isViewed = viewedSetCardIdsSet.contains(card.id)
            // Swipe handling is used only for an active set outside the all-cards category; every
            // other mode falls through to the plain grid item with explicit callbacks.
            if (hasActiveSet && !isAllCardsCategoryMode) {
                composer.startReplaceGroup(-902158202)
                sourceInformation(composer, "1117@61115L35,1118@61243L33,1119@61373L53,1122@61582L2983,1121@61491L3120,1162@64978L2291,1158@64656L2613")
                // These three values go through rememberUpdatedState so the remembered swipe
                // callback always reads the latest availability, viewed and display flags, even
                // when it was created during an earlier composition.
                val unavailable = rememberUpdatedState(isUnavailable, composer, 0)
                val viewed = rememberUpdatedState(isViewed, composer, 0)
                val showUnavailable = rememberUpdatedState(showUnavailableCardsInActiveSet, composer, 0)
                composer.startReplaceGroup(-1224400529)
                sourceInformation(composer, "CC(remember):AdminScreenRefactored.kt#9igjgp")
                // The callback is rebuilt only when one of its captured inputs changes; otherwise
                // the same instance is reused so rememberDismissState is not handed a new
                // confirmation function on every recomposition.
                var invalid = composer.changed(showUnavailable)
                invalid = invalid or composer.changed(viewed)
                invalid = invalid or composer.changed(unavailable)
                invalid = invalid or composer.changedInstance(actions)
                invalid = invalid or composer.changed(card)
                var confirmStateChange = composer.rememberedValue()
                if (invalid || confirmStateChange === Composer.Empty) {
                    // The card is never actually dismissed; a swipe only triggers the matching action.
                    confirmStateChange = { dismissValue: DismissValue ->
                        when (dismissValue) {
                            // Returning false from every branch keeps the state at Default, so the
                            // swipe springs back and the card stays in the grid.
                            DismissValue.Default -> {
                                false
                            }

                            // A swipe to the end, with unavailable cards shown, removes a viewed
                            // unavailable card from the active set and toggles the availability of
                            // a viewed available card; with them hidden, it removes any viewed
                            // card. An unviewed card is left unchanged.
                            DismissValue.DismissedToEnd -> {
                                if (showUnavailable.value) {
                                    if (viewed.value && unavailable.value) {
                                        actions.onRemoveCardFromActiveSet(card.id)
                                    } else if (viewed.value && !unavailable.value) {
                                        actions.onToggleCardAvailability(card.id)
                                    }
                                } else if (viewed.value) {
                                    actions.onRemoveCardFromActiveSet(card.id)
                                }
                                false
                            }

                            // A swipe to the start, with unavailable cards shown, toggles
                            // availability for a viewed unavailable card and adds an unviewed card
                            // to the active set; with them hidden, it adds only unviewed cards. A
                            // viewed available card is left unchanged.
                            DismissValue.DismissedToStart -> {
                                if (showUnavailable.value) {
                                    if (viewed.value && unavailable.value) {
                                        actions.onToggleCardAvailability(card.id)
                                    } else if (!viewed.value) {
                                        actions.onAddCardToActiveSet(card.id)
                                    }
                                } else if (!viewed.value) {
                                    actions.onAddCardToActiveSet(card.id)
                                }
                                false
                            }
                        }
                    }
                    composer.updateRememberedValue(confirmStateChange)
                }
                composer.endReplaceGroup()
                // The cast is needed because rememberedValue returns Any?; the value stored above
                // is always this DismissValue callback.
                val dismissState = rememberDismissState(null, confirmStateChange as Function1<DismissValue, Boolean>, composer, 0, 1)
                // Both swipe directions are enabled because each maps to its own action in the
                // callback above.
                SwipeToDismiss(dismissState, null, setOf(
                    DismissDirection.StartToEnd, DismissDirection.EndToStart
                ), null, `ComposableSingletons$AdminScreenRefactoredKt`.`lambda$531740018`, rememberComposableLambda(
                    1217188049, true, AdminScreenRefactoredKt_CardsTabContent_3_4_1_1_1_1_3_1_1(
                        cardSortMethod, actions, card, isAllCardsCategoryMode, hasActiveSet, showOnlyActiveSet, activeSetIdsSet, showOnlyNotInActiveSet, usesGlobalAvailability, isUnavailable, showUnavailableCardsInActiveSet, categories
                    ), composer, 54
                ), composer, 221568, 10)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-896036973)
                sourceInformation(composer, "1186@67571L31,1187@67661L31,1188@67753L33,1191@68234L38,1192@68345L45,1193@68461L48,1183@67363L2127")
                composer.startReplaceGroup(1633678440)
                sourceInformation(composer, "1189@67930L33")
                // Move up and move down exist only in custom-order sorting; other sort methods
                // pass null, and the item is expected to omit those controls.
                val onMoveUp = if (cardSortMethod == CardSortMethod.CUSTOM_ORDER) {
                    composer.startReplaceGroup(-1633490746)
                    sourceInformation(composer, "CC(remember):AdminScreenRefactored.kt#9igjgp")
                    val actionsChanged = composer.changedInstance(actions)
                    val cardChanged = composer.changed(card)
                    val invalid = actionsChanged or cardChanged
                    var remembered = composer.rememberedValue()
                    if (invalid || remembered === Composer.Empty) {
                        remembered = { actions.onMoveCardUp(card.id) }
                        composer.updateRememberedValue(remembered)
                    }
                    composer.endReplaceGroup()
                    remembered as Function0<Unit>
                } else null
                composer.endReplaceGroup()
                composer.startReplaceGroup(1633684554)
                sourceInformation(composer, "1190@68121L35")
                val onMoveDown = if (cardSortMethod == CardSortMethod.CUSTOM_ORDER) {
                    composer.startReplaceGroup(-1633490746)
                    sourceInformation(composer, "CC(remember):AdminScreenRefactored.kt#9igjgp")
                    val actionsChanged = composer.changedInstance(actions)
                    val cardChanged = composer.changed(card)
                    val invalid = actionsChanged or cardChanged
                    var remembered = composer.rememberedValue()
                    if (invalid || remembered === Composer.Empty) {
                        remembered = { actions.onMoveCardDown(card.id) }
                        composer.updateRememberedValue(remembered)
                    }
                    composer.endReplaceGroup()
                    remembered as Function0<Unit>
                } else null
                composer.endReplaceGroup()
                composer.startReplaceGroup(1633701837)
                sourceInformation(composer, "1194@68684L46")
                // Removal is offered outside the all-cards category with an active set, either for
                // every card while only the active set is listed or for cards whose id is in
                // activeSetIdsSet.
                val onRemoveFromActiveSet = if (!isAllCardsCategoryMode && hasActiveSet && (showOnlyActiveSet || activeSetIdsSet.contains(card.id))) {
                    composer.startReplaceGroup(-1633490746)
                    sourceInformation(composer, "CC(remember):AdminScreenRefactored.kt#9igjgp")
                    val actionsChanged = composer.changedInstance(actions)
                    val cardChanged = composer.changed(card)
                    val invalid = actionsChanged or cardChanged
                    var remembered = composer.rememberedValue()
                    if (invalid || remembered === Composer.Empty) {
                        remembered = { actions.onRemoveCardFromActiveSet(card.id) }
                        composer.updateRememberedValue(remembered)
                    }
                    composer.endReplaceGroup()
                    remembered as Function0<Unit>
                } else null
                composer.endReplaceGroup()
                composer.startReplaceGroup(1633709286)
                sourceInformation(composer, "1195@68884L41")
                // Adding to the active set is offered only while the list shows cards not in the
                // active set.
                val onAddToActiveSet = if (!isAllCardsCategoryMode && hasActiveSet && showOnlyNotInActiveSet) {
                    composer.startReplaceGroup(-1633490746)
                    sourceInformation(composer, "CC(remember):AdminScreenRefactored.kt#9igjgp")
                    val actionsChanged = composer.changedInstance(actions)
                    val cardChanged = composer.changed(card)
                    val invalid = actionsChanged or cardChanged
                    var remembered = composer.rememberedValue()
                    if (invalid || remembered === Composer.Empty) {
                        remembered = { actions.onAddCardToActiveSet(card.id) }
                        composer.updateRememberedValue(remembered)
                    }
                    composer.endReplaceGroup()
                    remembered as Function0<Unit>
                } else null
                composer.endReplaceGroup()
                // With global availability the card's own unavailableNow flag decides; otherwise
                // membership in unavailableSet does.
                val shouldShowAsUnavailable = if (usesGlobalAvailability) card.unavailableNow else isUnavailable
                val showViewedEvenIfGloballyOff = !isAllCardsCategoryMode && showUnavailableCardsInActiveSet
                // Availability is shown read-only whenever an active set applies outside the
                // all-cards category.
                val readOnlyAvailability = !isAllCardsCategoryMode && hasActiveSet
                // Each action lambda is remembered under the same key and keyed on actions and
                // card, so a card keeps stable callback instances until either changes and
                // CardGridItem can skip recomposing.
                composer.startReplaceGroup(-1633490746)
                sourceInformation(composer, "CC(remember):AdminScreenRefactored.kt#9igjgp")
                val editActionsChanged = composer.changedInstance(actions)
                val editCardChanged = composer.changed(card)
                val invalidEdit = editActionsChanged or editCardChanged
                var rememberedEdit = composer.rememberedValue()
                if (invalidEdit || rememberedEdit === Composer.Empty) {
                    rememberedEdit = { actions.onEditCard(card.id) }
                    composer.updateRememberedValue(rememberedEdit)
                }
                val onEdit = rememberedEdit as Function0<Unit>
                composer.endReplaceGroup()
                composer.startReplaceGroup(-1633490746)
                sourceInformation(composer, "CC(remember):AdminScreenRefactored.kt#9igjgp")
                val viewActionsChanged = composer.changedInstance(actions)
                val viewCardChanged = composer.changed(card)
                val invalidView = viewActionsChanged or viewCardChanged
                var rememberedView = composer.rememberedValue()
                if (invalidView || rememberedView === Composer.Empty) {
                    rememberedView = { actions.onViewCard(card.id) }
                    composer.updateRememberedValue(rememberedView)
                }
                val onView = rememberedView as Function0<Unit>
                composer.endReplaceGroup()
                composer.startReplaceGroup(-1633490746)
                sourceInformation(composer, "CC(remember):AdminScreenRefactored.kt#9igjgp")
                val deleteActionsChanged = composer.changedInstance(actions)
                val deleteCardChanged = composer.changed(card)
                val invalidDelete = deleteActionsChanged or deleteCardChanged
                var rememberedDelete = composer.rememberedValue()
                if (invalidDelete || rememberedDelete === Composer.Empty) {
                    rememberedDelete = { actions.onDeleteCard(card.id) }
                    composer.updateRememberedValue(rememberedDelete)
                }
                val onDelete = rememberedDelete as Function0<Unit>
                composer.endReplaceGroup()
                composer.startReplaceGroup(-1633490746)
                sourceInformation(composer, "CC(remember):AdminScreenRefactored.kt#9igjgp")
                val toggleInSetActionsChanged = composer.changedInstance(actions)
                val toggleInSetCardChanged = composer.changed(card)
                val invalidToggleInSet = toggleInSetActionsChanged or toggleInSetCardChanged
                var rememberedToggleInSet = composer.rememberedValue()
                if (invalidToggleInSet || rememberedToggleInSet === Composer.Empty) {
                    rememberedToggleInSet = { actions.onToggleCardInSet(card.id) }
                    composer.updateRememberedValue(rememberedToggleInSet)
                }
                val onToggleInSet = rememberedToggleInSet as Function0<Unit>
                composer.endReplaceGroup()
                composer.startReplaceGroup(-1633490746)
                sourceInformation(composer, "CC(remember):AdminScreenRefactored.kt#9igjgp")
                val toggleAvailabilityActionsChanged = composer.changedInstance(actions)
                val toggleAvailabilityCardChanged = composer.changed(card)
                val invalidToggleAvailability = toggleAvailabilityActionsChanged or toggleAvailabilityCardChanged
                var rememberedToggleAvailability = composer.rememberedValue()
                if (invalidToggleAvailability || rememberedToggleAvailability === Composer.Empty) {
                    rememberedToggleAvailability = { actions.onToggleCardAvailability(card.id) }
                    composer.updateRememberedValue(rememberedToggleAvailability)
                }
                val onToggleAvailability = rememberedToggleAvailability as Function0<Unit>
                composer.endReplaceGroup()
                composer.startReplaceGroup(-1633490746)
                sourceInformation(composer, "CC(remember):AdminScreenRefactored.kt#9igjgp")
                val addAsUnavailableActionsChanged = composer.changedInstance(actions)
                val addAsUnavailableCardChanged = composer.changed(card)
                val invalidAddAsUnavailable = addAsUnavailableActionsChanged or addAsUnavailableCardChanged
                var rememberedAddAsUnavailable = composer.rememberedValue()
                if (invalidAddAsUnavailable || rememberedAddAsUnavailable === Composer.Empty) {
                    rememberedAddAsUnavailable = { actions.onAddCardToSetAsUnavailable(card.id) }
                    composer.updateRememberedValue(rememberedAddAsUnavailable)
                }
                val onAddAsUnavailable = rememberedAddAsUnavailable as Function0<Unit>
                composer.endReplaceGroup()
                CardGridItem(
                    card, categories, onEdit, onView, onDelete, onMoveUp, onMoveDown, onToggleInSet, onToggleAvailability, onAddAsUnavailable, onRemoveFromActiveSet, onAddToActiveSet, shouldShowAsUnavailable, showViewedEvenIfGloballyOff, usesGlobalAvailability, readOnlyAvailability, composer, 0, 0, 0
                )
                // The replace group must close before the movable group so the groups nest
                // correctly; an unbalanced start and end would corrupt the slot table.
                composer.endReplaceGroup()
            }
            composer.endMovableGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
