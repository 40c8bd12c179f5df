/*
 * Wraps activating one set as a no-argument callback that passes its id to onActivateSet.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.data.SetEntity

internal class SetActivateAction(
    private val actions: AdminScreenActions,
    private val set: SetEntity
) : () -> Unit {

    override fun invoke() {
        actions.onActivateSet(set.id)
    }
}
