/*
 * Turns each one-off detail-screen effect from a flow into UI work, either calling the deposit
 * navigation callback with the effect's activity, order, quantity and attribute values, or showing
 * its message in a snackbar.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class GroupBuyDetailEffectCollector(
    private val onNavigateDeposit: (activityId: Long, pinkOrderId: String, purchaseQuantity: Int, attrValueId: String) -> Unit,
    private val snackbar: SnackbarHostState,
) : FlowCollector<GroupBuyDetailEffect> {
    override suspend fun emit(value: GroupBuyDetailEffect) {
        // Because showSnackbar suspends until the snackbar is dismissed or acted on, the collector
        // finishes with an error effect only after that, so later effects wait behind it.
        when (value) {
            is GroupBuyDetailEffect.NavigateDeposit ->
                onNavigateDeposit(
                    value.activityId,
                    value.pinkOrderId,
                    value.purchaseQuantity,
                    value.attrValueId,
                )

            is GroupBuyDetailEffect.ShowError ->
                snackbar.showSnackbar(value.message)
        }
    }
}
