/*
 * Integer-only checks for estimated net weight, inspection rejection and mail-deposit expiry.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Weight

/** 净重预估：毛重按成色（bps）向下取整。 */
fun calcNetWeight(grossWeight: Weight, purityBps: Long): Weight =
    grossWeight.applyPurityRoundDown(purityBps)

/**
 * 差异判定：
 *  - 成色 < 门槛 → 一律拒收；
 *  - 净重偏差 > declared 的 5% → 拒收。
 */
fun shouldReject(
    purityBps: Long,
    thresholdBps: Long,
    declaredNetWeight: Long,
    actualNetWeight: Long
): Boolean {
    if (purityBps < thresholdBps) return true
    val diff = if (declaredNetWeight >= actualNetWeight)
        declaredNetWeight - actualNetWeight else actualNetWeight - declaredNetWeight
    // The tolerance is 5% of the declared weight, floored: a declared 10000 allows 500, so an
    // actual 9400 (diff 600) is rejected.
    return diff > declaredNetWeight * 500L / 10000L
}

/**
 * The comparison is strict, so the deadline millisecond itself still counts as valid.
 */
fun isMailExpired(validUntilMs: Long, nowMs: Long): Boolean = nowMs > validUntilMs
