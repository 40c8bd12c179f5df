/*
 * Wraps managing one set as a no-argument callback that passes its id to onManageSet.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.data.SetEntity

internal class SetManageAction(
    private val actions: AdminScreenActions,
    private val set: SetEntity
) : () -> Unit {

    override fun invoke() {
        actions.onManageSet(set.id)
    }
}
