/*
 * The three actions on a category set: show, hide or remove.
 */
package com.example.govori.ui.screens

internal enum class CategorySetAction {
    SHOW,
    HIDE,
    REMOVE
}
