/*
 * Pairs one detail field with its trimmed, non-blank text, as built by BillingEventDetails.parts.
 */
package com.example.govori.utils

data class BillingDetailPart(
    val field: BillingDetailField,
    val value: String
)
