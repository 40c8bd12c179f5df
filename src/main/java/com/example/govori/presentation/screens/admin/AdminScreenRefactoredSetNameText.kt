/*
 * Renders a set's name as Text through a composable function object that takes a Composer and a
 * changed-flags Int. The text colour marks the active set: it is primary when isActiveSet is true
 * and onSurface otherwise, with both colours read from the current MaterialTheme.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import com.example.govori.data.SetEntity

import kotlin.Unit
import kotlin.jvm.functions.Function2

private class AdminScreenRefactoredSetNameText(
    private val set: SetEntity,
    private val isActiveSet: Boolean
) : Function2<Composer?, Int, Unit> {
    @Composable
    override fun invoke(
        composer: Composer?,
        changed: Int
    ) {
        Text(
            text = set.name,
            color = if (isActiveSet) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface
            }
        )
    }
}
