/*
 * Content-type function for group-buy order list items, ignoring the order passed in.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.domain.model.GroupBuyV1Order

// Content type for order items; always null.
private object GroupBuyOrderKey : (GroupBuyV1Order) -> Any? {
    override fun invoke(item: GroupBuyV1Order): Any? = null
}
