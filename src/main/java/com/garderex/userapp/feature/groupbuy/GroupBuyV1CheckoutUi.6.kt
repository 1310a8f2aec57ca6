/*
 * Shows the group-buy fulfillment section and, on request, an address picker sheet, giving both
 * the same state and event callback; whether the sheet is open is local UI state remembered across
 * recompositions.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun GroupBuyFulfillment(
    state: GroupBuyV1State,
    send: (GroupBuyV1Event) -> Unit,
    onManageAddresses: () -> Unit,
    onDate: () -> Unit,
) {
    // Whether the address picker sheet is open.
    var showSheet by remember { mutableStateOf(false) }
    GroupBuyFulfillmentContent(
        state = state,
        send = send,
        onPickAddress = { showSheet = true },
        onDate = onDate,
    )
    // The sheet stays in composition only while the flag is true; its onDone clears the flag,
    // which removes it.
    if (showSheet) {
        GroupBuyAddressSheet(
            state = state,
            send = send,
            onManageAddresses = onManageAddresses,
            onDone = { showSheet = false },
        )
    }
}

/**
 * Passes current minus or plus one to the callback, unclamped, so a current of 0 sends -1.
 */
private fun stepBack(onChange: (Int) -> Unit, current: Int) = onChange(current - 1)
private fun stepForward(onChange: (Int) -> Unit, current: Int) = onChange(current + 1)
