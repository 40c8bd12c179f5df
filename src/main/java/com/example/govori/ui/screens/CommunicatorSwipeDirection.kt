/*
 * The two horizontal swipe directions a gesture can take.
 */
package com.example.govori.ui.screens

internal enum class CommunicatorSwipeDirection {
    LEFT,
    RIGHT
}
