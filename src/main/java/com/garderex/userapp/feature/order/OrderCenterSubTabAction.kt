/*
 * Describes what choosing an order-center sub-tab does: filter by a mall status, a numeric code or
 * a BeiMall status, or open after-sale.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.domain.model.OrderStatus

sealed interface OrderCenterSubTabAction {
    data class MallFilter(val status: OrderStatus?) : OrderCenterSubTabAction
    data class NumericFilter(val status: Int?) : OrderCenterSubTabAction
    data class BeiMallFilter(val status: OrderStatus) : OrderCenterSubTabAction
    data object OpenAfterSale : OrderCenterSubTabAction
}
