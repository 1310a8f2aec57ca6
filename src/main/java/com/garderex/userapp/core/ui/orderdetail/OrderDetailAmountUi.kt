/*
 * Pairs a label with an amount that is already formatted as text.
 */
package com.garderex.userapp.core.ui.orderdetail

internal data class OrderDetailAmountUi(
    val label: String,
    val amount: String,
)
