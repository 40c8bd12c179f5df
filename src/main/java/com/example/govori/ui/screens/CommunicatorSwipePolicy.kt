/*
 * Decides what a swipe on a communicator card or category does, in two stages. The
 * resolve…SwipeAction functions turn the swipe direction and the card's state into a
 * CommunicatorSwipeAction. resolveSwipeOperation then turns that action into the
 * CommunicatorSwipeOperation to perform. accessibilityLabel gives each action its spoken text.
 */
package com.example.govori.ui.screens

/**
 * isInSet only matters for SET_SHOW; every other action maps to one fixed operation.
 */
internal fun resolveSwipeOperation(
    action: CommunicatorSwipeAction,
    isInSet: Boolean
): CommunicatorSwipeOperation {
    return when (action) {
        // A card already in the set is made available again instead of being added a second time.
        CommunicatorSwipeAction.SET_SHOW -> if (isInSet) {
            CommunicatorSwipeOperation.TOGGLE_SET_AVAILABILITY
        } else {
            CommunicatorSwipeOperation.ADD_TO_SET
        }
        CommunicatorSwipeAction.SET_HIDE -> CommunicatorSwipeOperation.TOGGLE_SET_AVAILABILITY
        CommunicatorSwipeAction.SET_REMOVE -> CommunicatorSwipeOperation.REMOVE_FROM_SET
        // Both actions map to the same toggle, so the result depends on the card's current state.
        CommunicatorSwipeAction.GLOBAL_SHOW,
        CommunicatorSwipeAction.GLOBAL_HIDE -> CommunicatorSwipeOperation.TOGGLE_GLOBAL_AVAILABILITY
        CommunicatorSwipeAction.GLOBAL_SOFT_DELETE -> CommunicatorSwipeOperation.SOFT_DELETE
        CommunicatorSwipeAction.NONE -> CommunicatorSwipeOperation.NONE
    }
}

/**
 * Accessibility label for each action.
 */
internal fun CommunicatorSwipeAction.accessibilityLabel(): String = when (this) {
    CommunicatorSwipeAction.SET_SHOW -> "Сделать доступной"
    CommunicatorSwipeAction.SET_HIDE -> "Сделать недоступной"
    CommunicatorSwipeAction.SET_REMOVE -> "Удалить из набора"
    CommunicatorSwipeAction.GLOBAL_SHOW -> "Сделать глобально доступной"
    CommunicatorSwipeAction.GLOBAL_HIDE -> "Сделать глобально недоступной"
    CommunicatorSwipeAction.GLOBAL_SOFT_DELETE -> "Удалить в корзину"
    CommunicatorSwipeAction.NONE -> ""
}

internal fun resolveCardSwipeAction(
    direction: CommunicatorSwipeDirection,
    hasSelectedSet: Boolean,
    showDisabledCards: Boolean,
    isInSet: Boolean,
    isUnavailable: Boolean
): CommunicatorSwipeAction {
    // Without a selected set, a left swipe only restores an unavailable card; a right swipe hides
    // an available card when disabled cards are shown, otherwise soft-deletes it.
    if (!hasSelectedSet) {
        return when {
            // A left swipe on an available card falls through to NONE.
            direction == CommunicatorSwipeDirection.LEFT && isUnavailable ->
                CommunicatorSwipeAction.GLOBAL_SHOW
            direction == CommunicatorSwipeDirection.RIGHT && showDisabledCards && !isUnavailable ->
                CommunicatorSwipeAction.GLOBAL_HIDE
            direction == CommunicatorSwipeDirection.RIGHT ->
                CommunicatorSwipeAction.GLOBAL_SOFT_DELETE
            else -> CommunicatorSwipeAction.NONE
        }
    }

    // Without disabled cards shown, availability is ignored: in-set cards can only be removed, and
    // out-of-set cards can only be added.
    if (!showDisabledCards) {
        return when {
            isInSet && direction == CommunicatorSwipeDirection.RIGHT ->
                CommunicatorSwipeAction.SET_REMOVE
            !isInSet && direction == CommunicatorSwipeDirection.LEFT ->
                CommunicatorSwipeAction.SET_SHOW
            else -> CommunicatorSwipeAction.NONE
        }
    }

    return when {
        // For example, an unavailable in-set card swiped left gives SET_SHOW, which
        // resolveSwipeOperation turns into TOGGLE_SET_AVAILABILITY.
        isInSet && isUnavailable && direction == CommunicatorSwipeDirection.LEFT ->
            CommunicatorSwipeAction.SET_SHOW
        isInSet && isUnavailable && direction == CommunicatorSwipeDirection.RIGHT ->
            CommunicatorSwipeAction.SET_REMOVE
        isInSet && !isUnavailable && direction == CommunicatorSwipeDirection.RIGHT ->
            CommunicatorSwipeAction.SET_HIDE
        // SET_SHOW with isInSet false becomes ADD_TO_SET.
        !isInSet && direction == CommunicatorSwipeDirection.LEFT ->
            CommunicatorSwipeAction.SET_SHOW
        else -> CommunicatorSwipeAction.NONE
    }
}

internal fun resolveCategorySwipeAction(
    direction: CommunicatorSwipeDirection,
    hasSelectedSet: Boolean,
    showDisabledCards: Boolean,
    isInSet: Boolean,
    isUnavailable: Boolean
): CommunicatorSwipeAction {
    return if (hasSelectedSet) {
        // Categories inside a selected set follow the card rules.
        resolveCardSwipeAction(
            direction = direction,
            hasSelectedSet = true,
            showDisabledCards = showDisabledCards,
            isInSet = isInSet,
            isUnavailable = isUnavailable
        )
    } else {
        // Outside a set, categories have no show/hide; only a right swipe acts.
        if (direction == CommunicatorSwipeDirection.RIGHT) {
            CommunicatorSwipeAction.GLOBAL_SOFT_DELETE
        } else {
            CommunicatorSwipeAction.NONE
        }
    }
}
