/*
 * Turns a per-address key function into a per-index one by looking the index up in items, which
 * throws if the index is out of range.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.domain.model.Address

private class PickupAddressKeyFunction(
    private val key: (Address) -> Any,
    private val items: List<Address>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
