/*
 * Ordered list pairing three OrderStatus values with their tab label strings.
 */
package com.garderex.userapp.feature.beimall

import com.garderex.userapp.domain.model.OrderStatus

object BeiMallOrderTabCatalog {
    val entries = listOf(
        OrderStatus.PENDING_SHIPMENT to "待发货",
        OrderStatus.SHIPPED to "待收货",
        OrderStatus.COMPLETED to "已完成"
    )
}
