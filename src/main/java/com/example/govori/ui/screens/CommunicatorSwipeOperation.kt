/*
 * Six swipe operations: none, set membership and availability changes, global toggle, soft delete.
 */
package com.example.govori.ui.screens

internal enum class CommunicatorSwipeOperation {
    NONE,
    ADD_TO_SET,
    TOGGLE_SET_AVAILABILITY,
    REMOVE_FROM_SET,
    TOGGLE_GLOBAL_AVAILABILITY,
    SOFT_DELETE
}
