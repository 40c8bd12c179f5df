package com.example.govori.messenger

// Где показывается коммуникатор: нигде, встроенно в ленту или отдельным листом.
enum class DialogueCommunicatorSurface {
    /**
     * NONE means the communicator is not shown at all.
     */
    NONE,
    INLINE,
    SHEET
}
