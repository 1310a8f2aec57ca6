/*
 * Holds one direct Alipay recharge: principal, service fee, payable amount and request string,
 * unpaid by default.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

data class DirectAlipayRechargeOrder(
    val orderNo: String,
    val principalAmount: Money,
    val serviceFee: Money,
    val payAmount: Money,
    val alipayRequest: String,
    val paid: Boolean = false
)
