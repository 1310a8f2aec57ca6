/*
 * Holds one action button's label, style, click handler and enabled flag, which defaults to true.
 */
package com.garderex.userapp.core.ui.orderdetail

internal data class OrderDetailActionUi(
    val label: String,
    val style: OrderDetailActionStyle,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
