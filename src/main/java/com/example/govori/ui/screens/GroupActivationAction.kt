/*
 * Lists the outcomes groupActivationAction can choose for a group's control.
 */
package com.example.govori.ui.screens

enum class GroupActivationAction {
    NONE,
    ACTIVATE,
    DOWNLOAD,
    UNAVAILABLE,
}
