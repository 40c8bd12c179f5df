/*
 * One row per usage charge. It defaults to the local wallet scope, one unit, the current time as
 * createdAt and no sync. The indices back the DAO's ordering by createdAt and its lookups on
 * syncedAt, with or without walletScope.
 */
package com.example.govori.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "billing_usage_events",
    indices = [
        Index(value = ["createdAt"]),
        Index(value = ["syncedAt"]),
        Index(value = ["walletScope", "syncedAt"]),
        Index(value = ["backendEventId"])
    ]
)
data class BillingUsageEventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,

    val backendEventId: Int? = null,

    val walletScope: String = "local",
    val featureKey: String,
    val featureTitle: String? = null,

    val amount: Int = 1,
    val tokensUsed: Int = 0,
    val tokenBalanceAfter: Int? = null,

    val source: String = "local",
    val groupTitle: String? = null,
    val detailJson: String? = null,

    val createdAt: Long = System.currentTimeMillis(),
    val syncedAt: Long? = null
)
