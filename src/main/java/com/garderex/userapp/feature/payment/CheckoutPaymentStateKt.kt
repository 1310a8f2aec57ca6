/*
 * Turns a domain payment policy into a checkout option, choosing its kind, fallback key and title
 * from the policy's code.
 */
package com.garderex.userapp.feature.payment

import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy

/**
 * PaymentMethodPolicy → 结算页支付标签。key 为空时使用该支付方式对应的默认 key；
 * 转账类标题取策略的 displayName，为空白时用默认标题。
 */
fun PaymentMethodPolicy.toCheckoutPaymentMethod(key: String? = null): CheckoutPaymentMethod {
    // Exhaustive over PaymentMethodCode with no else, so a new code fails to compile until mapped;
    // both transfer codes share kind Transfer and key "transfer".
    val (kind, defaultKey, title) = when (code) {
        PaymentMethodCode.BALANCE -> Triple(CheckoutPaymentKind.Balance, "yue", "余额支付")
        PaymentMethodCode.ALIPAY_DIRECT -> Triple(CheckoutPaymentKind.Alipay, "alipay", "支付宝直付")
        PaymentMethodCode.YIKE_ALIPAY -> Triple(CheckoutPaymentKind.YikeAlipay, "yike", "支付宝小程序")
        PaymentMethodCode.YIKE_WECHAT -> Triple(CheckoutPaymentKind.YikeWechat, "yike_wechat", "微信小程序")
        PaymentMethodCode.ALIPAY_TRANSFER,
        PaymentMethodCode.BANK_TRANSFER -> Triple(
            CheckoutPaymentKind.Transfer, "transfer", displayName.ifBlank { "转账支付" }
        )
    }
    // enabled comes from executable; detail stays empty unless feeRatePercent is non-blank, so
    // "0.6" gives "手续费 0.6%".
    return CheckoutPaymentMethod(
        key = key ?: defaultKey,
        kind = kind,
        title = title,
        enabled = executable,
        detail = feeRatePercent?.takeIf { it.isNotBlank() }?.let { "手续费 ${it}%" }.orEmpty(),
        isDefault = isDefault
    )
}
