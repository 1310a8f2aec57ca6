/*
 * Holds the result of creating an SVIP order: its number, the Alipay request payload, and an
 * optional actual pay amount.
 */
package com.garderex.userapp.domain.repository

data class SvipPurchaseOrder(
    val orderNo: String,
    val alipayRequest: String,
    val actualPayAmount: String?,
)
