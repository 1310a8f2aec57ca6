/*
 * Holds a merchant's id and name, plus an optional logo string.
 */
package com.garderex.userapp.core.ui.orderdetail

internal data class OrderDetailMerchantUi(
    val id: Long,
    val name: String,
    val logo: String = "",
)
