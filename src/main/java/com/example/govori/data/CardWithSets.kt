package com.example.govori.data

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

/**
 * Each card's sets are loaded through SetCardCrossRef, joining card id to cardId and set id to
 * setId.
 */
data class CardWithSets(
    @Embedded val card: CardEntity,
    @Relation(
        parentColumn = "id",
        entityColumn = "id",
        associateBy = Junction(
            value = SetCardCrossRef::class,
            parentColumn = "cardId",
            entityColumn = "setId"
        )
    )
    val sets: List<SetEntity>
)
