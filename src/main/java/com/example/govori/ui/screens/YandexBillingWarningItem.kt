/*
 * Exposes YandexBillingWarning as a lazy-list item, passing the billing state through unchanged.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.YandexBillingWarningItem(billingState: TtsBillingUiState) {
    YandexBillingWarning(billingState = billingState)
}
