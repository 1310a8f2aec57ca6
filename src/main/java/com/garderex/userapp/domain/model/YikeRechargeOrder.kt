/*
 * Holds a recharge payment's checkout details and status, and derives whether crediting succeeded
 * or reached a final outcome.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

data class YikeRechargeOrder(
    val paymentNo: String,
    val rechargeOrderNo: String,
    val checkoutToken: String,
    val checkoutTokenExpiresAt: String,
    val paymentMethod: YikePaymentMethod,
    val principalAmount: Money? = null,
    val paymentStatus: String = "",
    val credited: Boolean? = null,
    val creditStatus: String = ""
) {
    /**
     * Either signal is enough, so credited=false with creditStatus "SUCCEEDED" still counts as
     * credited.
     */
    val isCredited: Boolean get() = credited == true || creditStatus == "SUCCEEDED"
    /**
     * Blank or other statuses stay non-terminal.
     */
    val isCreditTerminal: Boolean get() = isCredited || creditStatus == "FAILED" || creditStatus == "MANUAL_REVIEW"
}
