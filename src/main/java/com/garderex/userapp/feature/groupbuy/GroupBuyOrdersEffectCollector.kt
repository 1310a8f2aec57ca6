/*
 * Dispatches each effect from a collected flow: navigation effects call the matching callback with
 * the order or pink id, and errors show a snackbar.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class GroupBuyOrdersEffectCollector(
    private val onNavigateDetail: (String) -> Unit,
    private val onNavigateFinalPayment: (Long) -> Unit,
    private val snackbar: SnackbarHostState,
) : FlowCollector<GroupBuyOrdersEffect> {
    /**
     * showSnackbar suspends until the snackbar is dismissed, so effects emitted after an error
     * wait until then.
     */
    override suspend fun emit(value: GroupBuyOrdersEffect) {
        when (value) {
            is GroupBuyOrdersEffect.NavigateDetail -> onNavigateDetail(value.orderId)
            is GroupBuyOrdersEffect.NavigateFinalPayment -> onNavigateFinalPayment(value.pinkId)
            is GroupBuyOrdersEffect.ShowError -> snackbar.showSnackbar(value.message)
        }
    }
}
