/*
 * Applies an address picked elsewhere to the custom factory order: it rebuilds an Address from
 * saved state handle entries, sends it to the view model as an event, then clears those entries.
 */
package com.garderex.userapp.ui.navigation

import androidx.lifecycle.SavedStateHandle

import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.feature.customfactory.CustomFactoryOrderEvent
import com.garderex.userapp.feature.customfactory.CustomFactoryOrderViewModel

import kotlinx.coroutines.CoroutineScope

internal class CustomFactoryAddressSelection(
    private val selectedAddressId: Long?,
    private val vm: CustomFactoryOrderViewModel,
    private val savedStateHandle: SavedStateHandle,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The id is fixed at construction, and null means no selection, so nothing is sent and the
        // stored entries stay.
        val id = selectedAddressId ?: return
        vm.sendEvent(
            CustomFactoryOrderEvent.AddressSelected(
                Address(
                    id = id,
                    recipient = savedStateHandle["selected_address_recipient"] ?: "",
                    phone = savedStateHandle["selected_address_phone"] ?: "",
                    region = savedStateHandle["selected_address_region"] ?: "",
                    detail = savedStateHandle["selected_address_detail"] ?: "",
                    isDefault = savedStateHandle.get<Any>("selected_address_default") == true,
                ),
            ),
        )
        // These entries are cleared after sending so the same selection is not applied again from
        // this handle.
        savedStateHandle.remove<Long>("selected_address_id")
        savedStateHandle.remove<String>("selected_address_recipient")
        savedStateHandle.remove<String>("selected_address_phone")
        savedStateHandle.remove<String>("selected_address_region")
        savedStateHandle.remove<String>("selected_address_detail")
        savedStateHandle.remove<Boolean>("selected_address_default")
    }
}
