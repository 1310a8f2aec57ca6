/*
 * Maps a payment method code to its pickup pay-type string and checks pickup weight against fixed
 * bounds.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.domain.model.PaymentMethodCode

/**
 * 提货支付方式映射：余额 → yue，支付宝直付 → alipay，易刻支付宝/微信 → yike；其余方式不支持提货。
 */
fun PaymentMethodCode.toPickupPayType(): String = when (this) {
    PaymentMethodCode.BALANCE -> "yue"
    PaymentMethodCode.ALIPAY_DIRECT -> "alipay"
    // Both YIKE variants return the same value, so the string alone cannot tell Alipay from
    // WeChat.
    PaymentMethodCode.YIKE_ALIPAY, PaymentMethodCode.YIKE_WECHAT -> "yike"
    else -> throw IllegalArgumentException("提货不支持该支付方式")
}

/**
 * 提货重量校验：取值须在 100..1_000_000 之间。
 */
fun isWeightValid(weight: Long): Boolean = weight in 100..1_000_000
