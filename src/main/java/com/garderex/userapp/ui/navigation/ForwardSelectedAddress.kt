/*
 * Reads address fields that another screen left in a SavedStateHandle under fixed keys, builds an
 * Address for the flash-sale confirm view model, and then deletes those keys. Missing text fields
 * become empty strings, and isDefault is true only when a stored Boolean is true.
 */
package com.garderex.userapp.ui.navigation

import androidx.lifecycle.SavedStateHandle
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.feature.flashsale.FlashSaleConfirmEvent
import com.garderex.userapp.feature.flashsale.FlashSaleConfirmViewModel

internal class ForwardSelectedAddress(
    private val savedStateHandle: SavedStateHandle,
    private val viewModel: FlashSaleConfirmViewModel,
) {
    // Consumes an address picked on another screen and clears the handed-over keys.
    suspend operator fun invoke() {
        // If no id is stored there is nothing to forward, so the method returns early and leaves
        // any other keys untouched.
        val selectedAddressId = savedStateHandle
            .get<Long>("selected_address_id")
            ?: return
        val selectedAddressRecipient = savedStateHandle
            .get<String>("selected_address_recipient")
            .orEmpty()
        // A non-positive id or a blank recipient skips the event, but the keys are still cleared
        // below. For example, id 0 with recipient "A" sends nothing and removes everything.
        if (selectedAddressId > 0 && selectedAddressRecipient.isNotBlank()) {
            val address = Address(
                id = selectedAddressId,
                recipient = selectedAddressRecipient,
                phone = savedStateHandle
                    .get<String>("selected_address_phone")
                    .orEmpty(),
                region = savedStateHandle
                    .get<String>("selected_address_region")
                    .orEmpty(),
                detail = savedStateHandle
                    .get<String>("selected_address_detail")
                    .orEmpty(),
                isDefault = savedStateHandle
                    .get<Boolean>("selected_address_default") == true,
            )
            viewModel.sendEvent(FlashSaleConfirmEvent.AddressSelected(address))
        }
        // Removing every key keeps the same selection from being forwarded again on a later call.
        savedStateHandle.remove<Long>("selected_address_id")
        savedStateHandle.remove<String>("selected_address_recipient")
        savedStateHandle.remove<String>("selected_address_phone")
        savedStateHandle.remove<String>("selected_address_region")
        savedStateHandle.remove<String>("selected_address_detail")
        savedStateHandle.remove<Boolean>("selected_address_default")
    }
}
