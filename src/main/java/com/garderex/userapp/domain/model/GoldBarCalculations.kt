/*
 * Pure helpers for gold bar pricing and self-pickup input checks; none reads a clock, so callers
 * supply nowMs.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

/**
 * The rate applies only to gold price, processing fee and surcharge; handling and shipping fees
 * are left out.
 */
fun calcPaymentFee(goldPrice: Money, processingFee: Money, surcharge: Money, feeRateBps: Long): Money =
    (goldPrice + processingFee + surcharge).applyRateRoundDown(feeRateBps)

fun calcGoldBarTotal(goldPrice: Money, processingFee: Money, surcharge: Money,
    handlingFee: Money, shippingFee: Money): Money =
    goldPrice + processingFee + surcharge + handlingFee + shippingFee

// The reservation must lie between one day and 30 days after nowMs.
fun validateSelfPickup(name: String, phone: String, reservationDateMs: Long, nowMs: Long): FulfillmentValidation = when {
    // Checks run in order, so only the first failing rule's message is returned.
    name.isBlank() || name.length > 50 -> FulfillmentValidation.Invalid("姓名不能为空且长度不超过 50 个字符")
    phone.length != 11 || !phone.all { it.isDigit() } -> FulfillmentValidation.Invalid("请输入 11 位有效手机号")
    // Both bounds are inclusive: with nowMs 0, reservations at 86_400_000 and 2_592_000_000 are
    // valid.
    reservationDateMs < nowMs + 86_400_000L || reservationDateMs > nowMs + 30L * 86_400_000L ->
        FulfillmentValidation.Invalid("预约日期须在次日起 30 日内")
    else -> FulfillmentValidation.Valid
}

fun calcShippingFee(originalFee: Money, isSvip: Boolean): Money =
    if (isSvip) originalFee.halfRoundDown() else originalFee
