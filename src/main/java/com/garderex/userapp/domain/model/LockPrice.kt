/*
 * Stateless lock-price rules that take the time from the caller's nowMs and never read a clock
 * themselves.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Weight

/**
 * 15 × 60 × 1000 = 900,000 ms, which is fifteen minutes.
 */
const val LOCK_PRICE_TTL_MS: Long = 15 * 60 * 1000

/**
 * The comparison is strict, so an order whose expiry equals nowMs still counts as unexpired.
 */
fun isLockOrderExpired(order: LockPriceOrder, nowMs: Long): Boolean = order.expiryAtMs < nowMs

fun hasActiveOrder(orders: List<LockPriceOrder>, metalCode: Int, nowMs: Long): Boolean =
    orders.any {
        it.metalCode == metalCode &&
            it.status == LockOrderStatus.LOCKED &&
            !isLockOrderExpired(it, nowMs)
    }

fun isWeightValid(weight: Weight): Boolean = weight.centigram in 100..1_000_000
