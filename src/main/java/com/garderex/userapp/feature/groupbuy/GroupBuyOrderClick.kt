/*
 * Click handler that passes the bound order's no field to onOrder when invoked.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.domain.model.GroupBuyV1Order

private class GroupBuyOrderClick(
    private val onOrder: (String) -> Unit,
    private val order: GroupBuyV1Order,
) : () -> Unit {
    override fun invoke() {
        onOrder(order.no)
    }
}
