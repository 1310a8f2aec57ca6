/*
 * Derives the values that flash-sale checkout needs from order data: payment-type keys, a fallback
 * list of payment methods built from pre-order flags, address text, merged pricing and the first
 * payment type to select. toSeckillPayType and resolveInitialPayType use the same "alipay" and
 * "yue" keys.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.FlashSaleOrderInfo
import com.garderex.userapp.domain.model.FlashSalePreOrder
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.toSelectionKey
import com.garderex.userapp.domain.model.toYikePaymentMethodOrNull

/**
 * A null receiver or any code not listed gives null. The two YIKE codes also give null when
 * toYikePaymentMethodOrNull returns null.
 */
internal fun PaymentMethodCode?.toSeckillPayType(): String? = when (this) {
    PaymentMethodCode.ALIPAY_DIRECT -> "alipay"
    PaymentMethodCode.YIKE_ALIPAY,
    PaymentMethodCode.YIKE_WECHAT,
    -> toYikePaymentMethodOrNull()?.toSelectionKey()
    PaymentMethodCode.BALANCE -> "yue"
    else -> null
}

/**
 * Exactly one entry is the default: ALIPAY_DIRECT when alipayOpen is true, otherwise YIKE_ALIPAY,
 * which is always added. For example, alipayOpen false and yuePayOpen true gives YIKE_ALIPAY
 * (default) followed by BALANCE.
 */
internal fun legacySeckillMethods(preOrder: FlashSalePreOrder): List<PaymentMethodPolicy> = buildList {
    if (preOrder.alipayOpen) {
        add(seckillMethod(PaymentMethodCode.ALIPAY_DIRECT, "支付宝支付", isDefault = true))
    }
    add(seckillMethod(PaymentMethodCode.YIKE_ALIPAY, "在线支付", isDefault = !preOrder.alipayOpen))
    if (preOrder.yuePayOpen) {
        add(seckillMethod(PaymentMethodCode.BALANCE, "余额支付", isDefault = false))
    }
}

private fun seckillMethod(
    code: PaymentMethodCode,
    name: String,
    isDefault: Boolean,
): PaymentMethodPolicy = PaymentMethodPolicy(
    code,
    name,
    PaymentMethodAvailability.AVAILABLE,
    true,
    isDefault,
    null,
    null,
    null,
)

/**
 * The parts are joined with no separator between them.
 */
internal val FlashSaleOrderInfo.fullAddress: String
    get() = "$province$city$district$detail"

internal fun FlashSaleOrderInfo.toAddress(): Address = Address(
    id = addressId,
    name = realName,
    phone = phone,
    province = "$province$city$district",
    detail = detail,
    isDefault = isDefaultAddress,
)

/** 合入价格刷新返回的金额字段，其余字段保持不变。 */
internal fun FlashSaleOrderInfo.mergePricing(updated: FlashSaleOrderInfo?): FlashSaleOrderInfo {
    if (updated == null) return this
    return copy(
        payFee = updated.payFee,
        freightFee = updated.freightFee,
        couponFee = updated.couponFee,
        proTotalFee = updated.proTotalFee,
    )
}

/** mallType 为 1 且余额可用时优先余额，否则依次取支付宝、余额，都不可用时为空。 */
fun resolveInitialPayType(alipayOpen: Boolean, yuePayOpen: Boolean, mallType: Int?): String = when {
    // For example, mallType 1 with both options open gives "yue", while any other mallType with
    // both open gives "alipay".
    mallType == 1 && yuePayOpen -> "yue"
    alipayOpen -> "alipay"
    yuePayOpen -> "yue"
    else -> ""
}
