/*
 * Shows a group's recent billing usage events in a padded column tagged for tests, handing the
 * list to BillingRecentUsageList.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.govori.network.UserBillingStatusResponse

@Composable
internal fun ColumnScope.GroupBillingEventsContent(
    billing: UserBillingStatusResponse?,
) {
    Column(
        modifier = Modifier.padding(16.dp).testTag("groupBillingEvents"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BillingRecentUsageList(
            events = billing?.events.orEmpty().map { it.toAccountBillingUsageEvent() },
        )
    }
}
