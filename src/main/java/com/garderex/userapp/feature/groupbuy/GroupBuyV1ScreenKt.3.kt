/*
 * Thin item wrappers read a shared GroupBuyV1State holder and hand its current value and the event
 * callback to a section composable. Sheet visibility lives in MutableState holders passed in by
 * the caller. The wrappers and the two plain handlers flip those flags, then send GroupBuyV1Event
 * values through onEvent.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

// Lazy list item content of the group buy screen: activity detail, order detail, checkout,
// fulfillment and list footer, plus the pay and pickup date callbacks.
@Composable
private fun LazyItemScope.ActivityDetailItem(
    state: State<GroupBuyV1State>,
    onEvent: (GroupBuyV1Event) -> Unit,
    activeSheet: MutableState<String?>,
) {
    // Reading state.value during composition makes this item recompose whenever the state holder
    // changes.
    val current = state.value
    // Reads the activity when tapped, so the latest image is shown.
    val openImage = remember(activeSheet, state) {
        {
            // If the activity or its image is null, this sets activeSheet to null rather than
            // opening anything.
            activeSheet.value = state.value.activity?.image
        }
    }
    GroupBuyActivityDetail(
        state = current,
        onEvent = onEvent,
        onShowImage = openImage,
    )
}

@Composable
private fun LazyItemScope.OrderDetailItem(
    state: State<GroupBuyV1State>,
    onEvent: (GroupBuyV1Event) -> Unit,
) {
    GroupBuyOrderDetail(
        state = state.value,
        onEvent = onEvent,
    )
}

@Composable
private fun LazyItemScope.CheckoutItem(
    state: State<GroupBuyV1State>,
    onEvent: (GroupBuyV1Event) -> Unit,
    onOpenPricing: () -> Unit,
) {
    val current = state.value
    GroupBuyCheckout(
        state = current,
        onEvent = onEvent,
        onOpenPricing = onOpenPricing,
    )
}

@Composable
private fun LazyItemScope.FulfillmentItem(
    state: State<GroupBuyV1State>,
    onEvent: (GroupBuyV1Event) -> Unit,
    pickupSheetOpen: MutableState<Boolean>,
    onOpenPricing: () -> Unit,
) {
    val current = state.value
    // Keyed on the flag holder and onEvent, so one lambda instance survives recompositions until
    // either of those changes.
    val openPickupSheet = remember(pickupSheetOpen, onEvent) {
        {
            // The sheet is opened before LoadPickupDates is sent, so the dates arrive while the
            // sheet is already showing.
            pickupSheetOpen.value = true
            onEvent(GroupBuyV1Event.LoadPickupDates)
        }
    }
    GroupBuyFulfillment(
        state = current,
        onEvent = onEvent,
        onOpenPricing = onOpenPricing,
        onOpenPickupPicker = openPickupSheet,
    )
}

@Composable
private fun LazyItemScope.ListFooterItem(
    state: State<GroupBuyV1State>,
    onEvent: (GroupBuyV1Event) -> Unit,
    currentTabIndex: Int,
) {
    GroupBuyListFooter(
        state = state.value,
        onEvent = onEvent,
        tabIndex = currentTabIndex,
    )
}

// Pays only when nothing is in progress or pending.
private fun onPayRequested(
    onEvent: (GroupBuyV1Event) -> Unit,
    state: State<GroupBuyV1State>,
    paySheetOpen: MutableState<Boolean>,
    method: String,
) {
    // When busy is true or pending has entries, nothing happens: the pay sheet stays open and no
    // Pay event is sent.
    if (!state.value.busy && state.value.pending.isEmpty()) {
        paySheetOpen.value = false
        onEvent(GroupBuyV1Event.Pay(method))
    }
}

private fun onPickupDateSelected(
    onEvent: (GroupBuyV1Event) -> Unit,
    pickupSheetOpen: MutableState<Boolean>,
    state: State<GroupBuyV1State>,
    date: String,
) {
    pickupSheetOpen.value = false
    // copy keeps every other selection field and replaces only pickupDate, so the new selection
    // differs only in the chosen date.
    onEvent(GroupBuyV1Event.Select(state.value.selection.copy(pickupDate = date)))
}
