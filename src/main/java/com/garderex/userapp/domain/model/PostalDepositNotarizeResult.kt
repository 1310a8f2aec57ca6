/*
 * Holds a pre-order number and an optional Alipay request string.
 */
package com.garderex.userapp.domain.model

data class PostalDepositNotarizeResult(
    val preOrderNo: String,
    val alipayRequest: String?,
)
