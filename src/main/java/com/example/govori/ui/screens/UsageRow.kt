/*
 * Holds an id, a name and a count for one row.
 */
package com.example.govori.ui.screens

internal data class UsageRow(val id: Int, val name: String, val count: Int)
