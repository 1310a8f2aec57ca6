/*
 * Pairs an order category and display label with that tab's sub-tab specs.
 */
package com.garderex.userapp.feature.order

data class OrderCenterTabSpec(
    val type: OrderCenterType,
    val label: String,
    val subTabs: List<OrderCenterSubTabSpec>
)
