/*
 * Carries a route to open, an expiry time in milliseconds, and optional order-center or mall-order
 * hints.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.feature.order.OrderCenterType

data class CustomerBusinessNavigation(
    val route: String,
    val expires: Long,
    val center: OrderCenterType? = null,
    val mallOrderNo: String? = null,
)
