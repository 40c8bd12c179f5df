/*
 * Draws a group's plan panel with the token balance, plan title and detail, one action button and
 * optional hints. The button's click is routed by plan.action to one of three callbacks. The
 * migrating flag combines the caller's isMigrating with the MIGRATE action. That flag disables the
 * button, is passed to GroupPlanButtonLabel along with migrationProgress, and shows a wait hint
 * below the button.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.govori.network.MigrationProgress

@Composable
internal fun ColumnScope.GroupPlanContent(
    plan: GroupPlanPanel,
    isMigrating: Boolean,
    onOpenRegistration: () -> Unit,
    onMigrateToServer: () -> Unit,
    onOpenBillingWeb: () -> Unit,
    migrationProgress: MigrationProgress?,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Тариф и токены", style = MaterialTheme.typography.titleMedium)
        Text(
            "Баланс токенов",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            plan.tokenBalance,
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.testTag("groupTokenBalance"),
        )
        Text(
            plan.planTitle,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.testTag("groupPlanTitle"),
        )
        Text(
            plan.planDetail,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.testTag("groupPlanUntil"),
        )
        // A migration only counts while the plan's action is MIGRATE. For example, isMigrating
        // true with action MANAGE keeps the button enabled and hides the migration hint.
        val migrating = isMigrating && plan.action == GroupPlanAction.MIGRATE
        Button(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("groupBillingButton"),
            enabled = !migrating,
            onClick = {
                when (plan.action) {
                    GroupPlanAction.REGISTER -> onOpenRegistration()
                    GroupPlanAction.MIGRATE -> onMigrateToServer()
                    // BUY_PLAN and MANAGE both go to onOpenBillingWeb.
                    GroupPlanAction.BUY_PLAN, GroupPlanAction.MANAGE -> onOpenBillingWeb()
                }
            },
        ) {
            // The label gets the same migrating flag that disables the button, plus
            // migrationProgress, which may be null.
            GroupPlanButtonLabel(
                plan = plan,
                migrating = migrating,
                migrationProgress = migrationProgress,
            )
        }
        if (migrating) {
            Text(
                "Карточки и картинки уезжают на сервер. Это может занять минуту — не закрывайте страницу.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag("groupMigrationHint"),
            )
        }
        // The action hint is shown only when it has non-whitespace text, so an empty or blank hint
        // adds no extra gap to the spaced column.
        if (plan.actionHint.isNotBlank()) {
            Text(
                plan.actionHint,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag("groupPlanHint"),
            )
        }
    }
}
