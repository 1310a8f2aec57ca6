/*
 * Renders the reservation at a given list index as an order card. It reads the submitting flag
 * from the shared checkout state on each composition and passes the checkout and cancel callbacks
 * through unchanged.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garderex.userapp.domain.model.MaterialReservation
import com.garderex.userapp.domain.model.WithdrawOrder

internal class ReservationListItemContent(
    private val items: List<MaterialReservation>,
    private val state: PickupCheckoutState,
    private val onCheckout: (WithdrawOrder) -> Unit,
    private val onCancel: (WithdrawOrder) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        ReservationOrderCard(
            item = item,
            submitting = state.submitting,
            onCheckout = onCheckout,
            onCancel = onCancel,
        )
    }
}
