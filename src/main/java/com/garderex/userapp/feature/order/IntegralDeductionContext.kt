package com.garderex.userapp.feature.order

import com.garderex.userapp.domain.model.IntegralDeductionScene

/** 当前订单级优惠的只读上下文。 */
data class IntegralDeductionContext(
    val scene: IntegralDeductionScene,
    val bizId: String,
    val couponId: Long? = null,
    val addressId: Long = 0,
    val baseAmount: Double = 0.0,
    val payableBefore: Double = baseAmount,
    val couponAmount: Double = 0.0,
    val expressType: Int = 0,
    val freightFee: Double = 0.0,
    val metalType: Int? = null,
    val availableIntegralFallback: Int = 0,
    val disabled: Boolean = false,
)
