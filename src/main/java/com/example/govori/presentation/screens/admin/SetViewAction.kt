/*
 * Wraps viewing one set as a no-argument callback that passes its id to onViewSet.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.data.SetEntity

internal class SetViewAction(
    private val actions: AdminScreenActions,
    private val set: SetEntity
) : () -> Unit {

    override fun invoke() {
        actions.onViewSet(set.id)
    }
}
