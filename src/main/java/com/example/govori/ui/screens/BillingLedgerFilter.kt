/*
 * Pairs each Russian label with a wallet scope string; ALL carries null.
 */
package com.example.govori.ui.screens

internal enum class BillingLedgerFilter(val label: String, val walletScope: String?) {
    ALL("Все", null),
    LOCAL("Локальные", "local"),
    USER("Аккаунт", "user"),
    GROUP("Группа", "group"),
}
