/*
 * Five card operations: add available or unavailable, switch availability, or remove.
 */
package com.example.govori.ui.screens

internal enum class CategorySetCardOperation {
    ADD_AVAILABLE,
    ADD_UNAVAILABLE,
    MAKE_AVAILABLE,
    MAKE_UNAVAILABLE,
    REMOVE
}
