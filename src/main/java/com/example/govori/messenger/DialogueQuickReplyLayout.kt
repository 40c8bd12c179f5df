package com.example.govori.messenger

const val QUICK_REPLIES_PER_ROW = 3

internal const val QUICK_REPLY_ROW_MIN_WIDTH_DP = 200f

/**
 * For example, seven replies give rows of 3, 3 and 1; no replies give no rows.
 */
internal fun <T> dialogueQuickReplyRows(replies: List<T>): List<List<T>> =
    if (replies.isEmpty()) emptyList() else replies.chunked(QUICK_REPLIES_PER_ROW)

/** Ширина строки быстрых ответов: ширина облачка, но не меньше минимальной. */
internal fun dialogueQuickReplyRowWidthDp(bubbleWidthDp: Float?): Float? =
    bubbleWidthDp?.coerceAtLeast(QUICK_REPLY_ROW_MIN_WIDTH_DP)
