/*
 * Routes each order detail effect to the screen: navigation effects call the supplied callbacks
 * with their id, and errors go to the snackbar host.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class GroupBuyOrderDetailEffectCollector(
    private val onNavigateProduct: (Long) -> Unit,
    private val onNavigateFinalPayment: (Long) -> Unit,
    private val snackbar: SnackbarHostState,
) : FlowCollector<GroupBuyOrderDetailEffect> {

    override suspend fun emit(effect: GroupBuyOrderDetailEffect) {
        // showSnackbar suspends until the snackbar is dismissed, so later effects wait until then
        // to be collected.
        when (effect) {
            is GroupBuyOrderDetailEffect.NavigateProduct -> onNavigateProduct(effect.activityId)
            is GroupBuyOrderDetailEffect.NavigateFinalPayment -> onNavigateFinalPayment(effect.pinkId)
            is GroupBuyOrderDetailEffect.ShowError -> snackbar.showSnackbar(effect.message)
        }
    }
}
