/*
 * Fills the plan button's content: the plan's action title while idle, otherwise a small spinner
 * and a "moving" text, which adds a done-of-total counter only when the progress reports one.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.govori.network.MigrationProgress

/** The plan button's text: the action's title, or the migration's progress while it runs. */
@Composable
internal fun GroupPlanButtonLabel(
    plan: GroupPlanPanel,
    migrating: Boolean,
    migrationProgress: MigrationProgress?,
) {
    if (!migrating) {
        Text(plan.actionTitle)
        return
    }
    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    Spacer(Modifier.width(8.dp))
    // A null migrationProgress, or one whose hasCounter is false, falls back to the bare text, so
    // the counter never shows partial numbers.
    Text(
        if (migrationProgress?.hasCounter == true) {
            "Переносим… ${migrationProgress.cardsDone} из ${migrationProgress.cardsTotal}"
        } else {
            "Переносим…"
        }
    )
}
