/*
 * Pairs a sub-tab's display label with the action it triggers.
 */
package com.garderex.userapp.feature.order

data class OrderCenterSubTabSpec(
    val label: String,
    val action: OrderCenterSubTabAction
)
