/*
 * Lists up to five recent wallet spends as ledger cards. It also converts server ledger rows into
 * the local entity those cards take, filling in defaults for any missing fields.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.govori.data.BillingUsageEventEntity
import com.example.govori.network.BillingUsageEventDto
import com.example.govori.utils.BillingEventFormat
import com.google.gson.Gson

/**
 * The number of events shown in the recent list.
 */
private const val RECENT_USAGE_LIMIT = 5

/** The latest spends of a wallet, newest first as the server sends them; the ledger has the rest. */
@Composable
internal fun BillingRecentUsageList(events: List<BillingUsageEventEntity>) {
    Column(
        modifier = Modifier.fillMaxWidth().testTag("billingRecentUsage"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Последние списания", style = MaterialTheme.typography.titleMedium)
        // With no events, the empty message is shown and the loop below draws nothing.
        if (events.isEmpty()) {
            Text(
                "Списаний пока нет",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Only the first RECENT_USAGE_LIMIT events are drawn, in the order given, so a list of 12
        // shows its first 5.
        events.take(RECENT_USAGE_LIMIT).forEach { BillingLedgerEventCard(event = it) }
    }
}

/**
 * One shared Gson serialises a row's detail into detailJson. In the conversion, a missing id
 * becomes 0. A missing scope, feature key or source becomes "user", "" or "server". A missing or
 * unparseable created_at is replaced by the current time, which is also used as the sync time.
 */
private val detailGson = Gson()

/** A server ledger row in the shape the ledger cards show. */
internal fun BillingUsageEventDto.toAccountBillingUsageEvent(): BillingUsageEventEntity =
    BillingUsageEventEntity(
        id = id?.toLong() ?: 0L,
        backendEventId = id,
        walletScope = wallet_scope ?: "user",
        featureKey = feature_key ?: "",
        featureTitle = feature_title,
        amount = amount,
        tokensUsed = tokens_used,
        tokenBalanceAfter = token_balance_after,
        source = source ?: "server",
        groupTitle = group,
        detailJson = detailGson.toJson(detail),
        createdAt = BillingEventFormat.parseMoment(created_at) ?: System.currentTimeMillis(),
        syncedAt = System.currentTimeMillis(),
    )
