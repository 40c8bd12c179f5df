/*
 * Names the kinds of billing detail that BillingEventDetails.parts can emit.
 */
package com.example.govori.utils

enum class BillingDetailField {
    PHRASE,
    WORDS,
    TEXT,
    VOICE,
    SOURCE,
    QUERY,
    GROUP
}
