/*
 * Supplies a content-type function that ignores its argument and always yields null.
 */
package com.garderex.userapp.feature.wallet

// Default content type for list items: every item has none.
private object PickupAddressNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
