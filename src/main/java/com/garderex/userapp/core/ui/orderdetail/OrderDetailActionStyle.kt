/*
 * Lists the three looks an order-detail action button can take.
 */
package com.garderex.userapp.core.ui.orderdetail

internal enum class OrderDetailActionStyle {
    SECONDARY,
    OUTLINED_GOLD,
    PRIMARY,
}
