/*
 * Renders the pickup order at a given list index as a card. It reads the submitting flag from the
 * shared checkout state on each composition and passes the checkout, copy-express-number, cancel
 * and pickup-info callbacks through unchanged. The index must be valid for the same items list.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garderex.userapp.domain.model.WithdrawOrder

internal class PickupOrderListItemContent(
    private val items: List<WithdrawOrder>,
    private val state: PickupCheckoutState,
    private val onCheckout: (WithdrawOrder) -> Unit,
    private val onCopyExpressNo: (String) -> Unit,
    private val onCancel: (WithdrawOrder) -> Unit,
    private val onOpenPickupInfo: (WithdrawOrder) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val order = items[index]
        PickupOrderCard(
            order = order,
            submitting = state.submitting,
            onCheckout = onCheckout,
            onCopyExpressNo = onCopyExpressNo,
            onCancel = onCancel,
            onOpenPickupInfo = onOpenPickupInfo,
        )
    }
}
