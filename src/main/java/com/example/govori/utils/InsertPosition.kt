/*
 * Enumerates three insert positions: start, middle and end.
 */
package com.example.govori.utils

enum class InsertPosition {
    START,
    MIDDLE,
    END
}
