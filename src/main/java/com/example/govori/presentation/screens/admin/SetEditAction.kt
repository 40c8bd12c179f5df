/*
 * Wraps editing one set as a no-argument callback that passes its id to onEditSet.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.data.SetEntity

internal class SetEditAction(
    private val actions: AdminScreenActions,
    private val set: SetEntity
) : () -> Unit {

    override fun invoke() {
        actions.onEditSet(set.id)
    }
}
