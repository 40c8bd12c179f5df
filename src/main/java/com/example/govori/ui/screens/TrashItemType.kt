/*
 * Lists the three kinds of trash item: CARD, CATEGORY and SET.
 */
package com.example.govori.ui.screens

internal enum class TrashItemType { CARD, CATEGORY, SET }
