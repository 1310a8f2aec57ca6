/*
 * Builds the pickup checkout list items as LazyItemScope extensions. Each item passes the shared
 * PickupCheckoutState and fields of the MaterialReservation to a card composable, and turns that
 * card's callbacks into PickupCheckoutEvent values sent to onEvent. The only state written here is
 * checkoutFlag, which the fulfillment card sets to true through writeFlag without sending any
 * event.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.MaterialReservation

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value on the MutableState makes composables that read checkoutFlag recompose.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Fulfillment section: delivery choice and receiver details; the second callback raises checkoutFlag.
@Composable
private fun LazyItemScope.checkoutFulfillmentItem(
    state: PickupCheckoutState,
    reservation: MaterialReservation,
    onEvent: (PickupCheckoutEvent) -> Unit,
    checkoutFlag: MutableState<Boolean>
) {
    // The arguments are positional, so reordering them would bind the lambdas to different
    // FulfillmentCard parameters.
    FulfillmentCard(
        state,
        reservation.reservedWeight,
        metalName(reservation.metalType),
        { index: Int -> onEvent(PickupCheckoutEvent.SelectDelivery(index)) },
        { writeFlag(checkoutFlag, true) },
        { name: String -> onEvent(PickupCheckoutEvent.ReceiverNameChanged(name)) },
        { phone: String -> onEvent(PickupCheckoutEvent.ReceiverPhoneChanged(phone)) }
    )
}

/**
 * Puts a bold section title above CourierCard, with AppSpacing.small between them.
 */
@Composable
private fun LazyItemScope.courierItem(
    state: PickupCheckoutState,
    onEvent: (PickupCheckoutEvent) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
    ) {
        Text(
            text = "选择快递公司",
            color = wTextDark,
            fontWeight = FontWeight.Bold,
            style = AppTypography.sectionTitle
        )
        // The index callback sends SelectExpress, and the no-argument one sends
        // RetryShippingOptions.
        CourierCard(
            state,
            { index: Int -> onEvent(PickupCheckoutEvent.SelectExpress(index)) },
            { onEvent(PickupCheckoutEvent.RetryShippingOptions) }
        )
    }
}

@Composable
private fun LazyItemScope.checkoutFeeItem(
    state: PickupCheckoutState,
    reservation: MaterialReservation,
    onEvent: (PickupCheckoutEvent) -> Unit
) {
    // The reservation's weight and date go to FeeCard, and its retry sends
    // RetryCheckoutDependencies.
    FeeCard(
        state,
        reservation.reservedWeight,
        reservation.reservationDate,
        { onEvent(PickupCheckoutEvent.RetryCheckoutDependencies) }
    )
}

@Composable
private fun LazyItemScope.checkoutTipsItem(
    state: PickupCheckoutState,
    reservation: MaterialReservation
) {
    // Only displays state and the reservation remark, with no callback back to onEvent.
    PickupTips(state, reservation.remark)
}
