/*
 * Maps an address to its id so the id can serve as the item's key.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.domain.model.Address

private object PickupAddressIdGetter : (Address) -> Any {
    override fun invoke(address: Address): Any {
        return address.id
    }
}
