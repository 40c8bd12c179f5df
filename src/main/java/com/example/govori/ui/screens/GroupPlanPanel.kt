/*
 * Holds the ready-to-show texts and chosen action for a group's plan panel.
 */
package com.example.govori.ui.screens

data class GroupPlanPanel(
    val planTitle: String,
    val planDetail: String,
    val tokenBalance: String,
    val action: GroupPlanAction,
    val actionTitle: String,
    val actionHint: String = ""
)
