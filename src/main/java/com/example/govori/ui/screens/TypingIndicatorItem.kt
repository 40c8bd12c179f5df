package com.example.govori.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class TypingIndicatorItem(
    private val sender: String
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C539@29265L41:ConversationScreen.kt#e1u6i6")
        // When bit 0x10 is set, bit 0x01 is clear and the composer is skipping, the whole body is
        // skipped.
        if (
            (changed and 0x11) == 16 &&
            composer.skipping
        ) {
            composer.skipToGroupEnd()
            return
        }
        // The trace start and end calls run only while tracing is on, and they are paired around
        // the bubble.
        if (isTraceInProgress()) {
            traceEventStart(
                -1503933690,
                changed,
                -1,
                "com.example.govori.ui.screens.ConversationScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ConversationScreen.kt:539)"
            )
        }
        // A changed value of 0 is passed on to the bubble.
        ConversationTypingBubble(sender, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
