/*
 * Holds an optional photo URL and a superadmin flag that defaults to false.
 */
package com.example.govori.network

data class MyAccountSummary(
    val photoUrl: String? = null,
    val isSuperadmin: Boolean = false,
)
