/*
 * Seven swipe outcomes: none, set show/hide/remove, global show/hide/soft delete.
 */
package com.example.govori.ui.screens

internal enum class CommunicatorSwipeAction {
    NONE,
    SET_SHOW,
    SET_HIDE,
    SET_REMOVE,
    GLOBAL_SHOW,
    GLOBAL_HIDE,
    GLOBAL_SOFT_DELETE
}
