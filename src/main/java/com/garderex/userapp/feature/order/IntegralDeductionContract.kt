/*
 * Recomputes an integral deduction state's derived fields (available amount, maximum count,
 * usability and messages) from its config, its preview and the order context. The maximum is the
 * tightest of the balance, per-order, preview and rate caps, and the selected count is then
 * checked against these in a fixed order. The result is a copy, so it must be recomputed whenever
 * the selection, preview or context changes.
 */
package com.garderex.userapp.feature.order

import kotlin.comparisons.minOf
import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

fun resolveIntegralDeductionState(
    state: IntegralDeductionState,
    context: IntegralDeductionContext?,
): IntegralDeductionState {
    val config = state.config
    // Without context or config, every derived field is reset, so nothing is usable.
    if (context == null || config == null) {
        return state.copy(
            availableIntegral = 0,
            maxUsable = 0,
            canUse = false,
            disabledReason = "",
            validationMessage = "",
        )
    }
    val preview = state.preview
    val available = (preview?.availableIntegral ?: context.availableIntegralFallback).coerceAtLeast(0)
    // A maxPerOrder of zero or less means there is no per-order cap.
    val perOrderLimit = config.maxPerOrder.takeIf { it > 0 } ?: Int.MAX_VALUE
    // With no preview yet, this cap is 0, so maxCountLimit stays 0 and canUse is false until a
    // preview arrives.
    val previewMax = preview?.maxUsableIntegral ?: 0
    val payableBefore = context.payableBefore
    val rateLimit = integralRateLimit(payableBefore, config.rate)
    val maxCountLimit = minOf(available, perOrderLimit, previewMax, rateLimit ?: Int.MAX_VALUE).coerceAtLeast(0)
    val canUse = config.enabled && !state.apiUnavailable && !context.disabled && preview?.enabled != false && maxCountLimit > 0
    val unavailableMessage = when {
        !config.enabled -> ""
        state.apiUnavailable -> ""
        preview?.enabled == false -> preview.unavailableReason.ifBlank { preview.tips }.ifBlank { "当前不可使用贝币抵扣" }
        context.disabled -> "当前场景暂不可使用贝币抵扣"
        else -> ""
    }
    val validationError = if (state.selectedCount <= 0) {
        ""
    } else if (preview == null) {
        "贝币抵扣金额计算中，请稍候"
    } else when {
        // Only the first failing check in this order is reported.
        state.selectedCount > available -> "已超过剩余贝币数量"
        config.maxPerOrder > 0 && state.selectedCount > config.maxPerOrder -> "单笔最多可使用 ${config.maxPerOrder} 贝币"
        rateLimit != null && state.selectedCount > rateLimit -> "已超过当前订单可抵扣上限"
        state.selectedCount > maxCountLimit -> "当前最多可用 $maxCountLimit 贝币"
        config.minCount > 0 && state.selectedCount < config.minCount -> "单笔最低使用 ${config.minCount} 贝币"
        !state.hasConfirmedSelection -> "贝币抵扣金额计算中，请稍候"
        else -> ""
    }
    return state.copy(
        availableIntegral = available,
        maxUsable = maxCountLimit,
        canUse = canUse,
        disabledReason = unavailableMessage,
        validationMessage = validationError,
    )
}

fun integralRateLimit(payableBefore: Double, rate: Double): Int? {
    if (payableBefore <= 0.0) return null
    // The math uses whole cents. For example, a payable of 10.00 and a rate of 0.5 give 1000 and
    // 50 cents, so the limit is 999 / 50 = 19.
    val payableCents = (payableBefore * 100.0).roundToLong()
    // Clamping to at least one cent keeps the division defined when the rate is zero or negative.
    val rateCents = (rate * 100.0).roundToLong().coerceAtLeast(1L)
    // Leave at least one cent of the order uncovered by the deduction
    val uncoveredCents = (payableCents - 1L).coerceAtLeast(0L)
    return (uncoveredCents / rateCents)
        .coerceAtMost(Int.MAX_VALUE.toLong())
        .toInt()
}
