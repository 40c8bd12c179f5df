/*
 * Fetches a group's billing status into Compose state, raising a loading flag around the request
 * only when a group id and a backend billing session both exist.
 */
package com.example.govori.navigation

import androidx.compose.runtime.MutableState
import com.example.govori.network.UserBillingStatusResponse
import com.example.govori.network.getGroupBillingStatus
import com.example.govori.viewmodel.MainViewModel

suspend fun loadGroupBilling(
    billingGroupId: Int?,
    mainViewModel: MainViewModel,
    isGroupBillingLoading: MutableState<Boolean>,
    groupBilling: MutableState<UserBillingStatusResponse?>
) {
    if (billingGroupId != null && mainViewModel.syncService.hasBackendBillingSession()) {
        isGroupBillingLoading.value = true
        // On failure the previous groupBilling value is kept, and the loading flag is still
        // cleared below.
        mainViewModel.syncService.getGroupBillingStatus(billingGroupId).onSuccess {
            groupBilling.value = it
        }
        isGroupBillingLoading.value = false
    }
}
