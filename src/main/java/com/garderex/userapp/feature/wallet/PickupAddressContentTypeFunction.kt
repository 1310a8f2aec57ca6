/*
 * Adapts a per-address content-type function to a per-index one whose result may be null. The
 * index must lie within items.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.domain.model.Address

private class PickupAddressContentTypeFunction(
    private val contentType: (Address) -> Any?,
    private val items: List<Address>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
