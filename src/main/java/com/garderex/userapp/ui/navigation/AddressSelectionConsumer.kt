/*
 * Builds an Address from a selection that another screen left as separate keys in a
 * SavedStateHandle, and hands it to the gold-bar pay order view model as an AddressSelected event.
 * It then removes every key, so the same selection is not sent again.
 */
package com.garderex.userapp.ui.navigation

import androidx.lifecycle.SavedStateHandle
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.feature.goldbar.GoldBarPayOrderEvent
import com.garderex.userapp.feature.goldbar.GoldBarPayOrderViewModel

internal suspend fun consumeSelectedAddress(
    savedStateHandle: SavedStateHandle,
    model: GoldBarPayOrderViewModel
) {
    // Without an id nothing was selected, so the function returns and leaves any other keys in
    // place.
    val selectedId = savedStateHandle.get<Long>("selected_address_id") ?: return
    val selectedRecipient = savedStateHandle.get<String>("selected_address_recipient").orEmpty()
    // An id of 0 or below, or a blank recipient, is rejected and the keys stay. For example, id 5
    // with recipient "  " returns here.
    if (selectedId <= 0L || selectedRecipient.isBlank()) return
    // A missing phone, region or detail becomes an empty string. isDefault is true only when the
    // stored value equals the Boolean true, so a missing or non-Boolean value gives false.
    val selectedAddress = Address(
        id = selectedId,
        recipient = selectedRecipient,
        phone = savedStateHandle.get<String>("selected_address_phone").orEmpty(),
        region = savedStateHandle.get<String>("selected_address_region").orEmpty(),
        detail = savedStateHandle.get<String>("selected_address_detail").orEmpty(),
        isDefault = savedStateHandle.get<Any?>("selected_address_default") == true
    )
    model.sendEvent(GoldBarPayOrderEvent.AddressSelected(selectedAddress))
    // Clear the selection so it is only applied once
    savedStateHandle.remove<Long>("selected_address_id")
    savedStateHandle.remove<String>("selected_address_recipient")
    savedStateHandle.remove<String>("selected_address_phone")
    savedStateHandle.remove<String>("selected_address_region")
    savedStateHandle.remove<String>("selected_address_detail")
    savedStateHandle.remove<Boolean>("selected_address_default")
}
