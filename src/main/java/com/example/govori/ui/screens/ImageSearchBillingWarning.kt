/*
 * Shows the image search billing notice as one small text line chosen from the billing state, with
 * an optional error line under it. The notice is picked by priority: exhausted first, then low,
 * otherwise the plain cost message. Only the exhausted case turns the notice red.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.govori.ui.viewmodels.ImageSearchBillingUiState
import com.example.govori.utils.Strings

@Composable
fun ImageSearchBillingWarning(
    billingState: ImageSearchBillingUiState,
    error: String?,
    modifier: Modifier = Modifier,
) {
    // Exhausted is checked before low, so a state with both flags shows the exhausted message. In
    // the low message, a null token balance is formatted as 0.
    val noticeText =
        when {
            billingState.isExhausted -> stringResource(Strings.Search.imageBillingExhausted, billingState.title)
            billingState.isLow ->
                stringResource(
                    Strings.Search.imageBillingLow,
                    billingState.title,
                    billingState.tokenBalance ?: 0,
                    billingState.tokenCost,
                )
            else -> stringResource(Strings.Search.imageBillingCost, billingState.title, billingState.tokenCost)
        }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = noticeText,
            modifier = Modifier.testTag("imageSearchBillingNotice"),
            style = MaterialTheme.typography.bodySmall,
            color = if (billingState.isExhausted) {
                // Only the exhausted notice uses the error color. The low and cost notices use
                // onSurfaceVariant.
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        // A null, empty or whitespace-only error adds no second line. Any other error appears 4dp
        // below the notice in the error color.
        if (!error.isNullOrBlank()) {
            Text(
                text = error,
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
