/*
 * Bundles one SetEntity with its list of CardEntity values.
 */
package com.example.govori.data

data class SetWithCards(
    val set: SetEntity,
    val cards: List<CardEntity>
)
