/*
 * Applies an address chosen on another screen to order confirmation: it reads the selection from
 * the saved state handle, sends it to the view model as an AddressSelected event, then clears the
 * entries so it is not applied twice.
 */
package com.garderex.userapp.ui.navigation

import androidx.lifecycle.SavedStateHandle

import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.feature.order.OrderConfirmEvent
import com.garderex.userapp.feature.order.OrderConfirmViewModel

import kotlinx.coroutines.CoroutineScope

internal class OrderAddressSelection(
    private val savedStateHandle: SavedStateHandle,
    private val vm: OrderConfirmViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A missing id means no pending selection, and returning here leaves every entry in place.
        val id = savedStateHandle.get<Long>("selected_address_id") ?: return
        val recipient = savedStateHandle.get<String>("selected_address_recipient").orEmpty()
        // An id of 0 or below, or a recipient such as "" or "  ", is rejected before anything is
        // sent, and the keys are not cleared.
        if (id <= 0 || recipient.isBlank()) return
        vm.sendEvent(
            OrderConfirmEvent.AddressSelected(
                Address(
                    id = id,
                    recipient = recipient,
                    phone = savedStateHandle.get<String>("selected_address_phone").orEmpty(),
                    region = savedStateHandle.get<String>("selected_address_region").orEmpty(),
                    detail = savedStateHandle.get<String>("selected_address_detail").orEmpty(),
                    isDefault = savedStateHandle
                        .get<Any>("selected_address_default") == true,
                ),
            ),
        )
        savedStateHandle.remove<Long>("selected_address_id")
        savedStateHandle.remove<String>("selected_address_recipient")
        savedStateHandle.remove<String>("selected_address_phone")
        savedStateHandle.remove<String>("selected_address_region")
        savedStateHandle.remove<String>("selected_address_detail")
        savedStateHandle.remove<Boolean>("selected_address_default")
    }
}
