/*
 * Pure order arithmetic: sums item subtotals, derives the payable total, checks checkout
 * preconditions in a fixed order, and decides timeouts and coupon restoration from a
 * caller-supplied time. No function reads the clock or holds state.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

/** 支付窗口：30 分钟。 */
const val PAYMENT_WINDOW_MS: Long = 30L * 60 * 1000

/** 商品项小计之和。 */
fun itemsTotal(items: List<OrderItem>): Money = items.fold(Money.ofFen(0L)) { acc, i -> acc.plus(i.subtotal) }

/** 订单实付 = 商品合计 - 优惠 + 运费，≥ 0。 */
fun orderTotal(itemsTotal: Money, couponDeduction: Money, shippingFee: Money): Money {
    val v = itemsTotal.minus(couponDeduction).plus(shippingFee)
    // The total is clamped at zero: items 50 fen, coupon 100 and shipping 10 give -40, which is
    // returned as 0.
    return if (v.fen < 0L) Money.ofFen(0L) else v
}

/**
 * 结算校验（纯函数）。返回首条不通过的原因，全部通过则 Valid。
 * 约束：购物车非空、库存充足（由调用方预先判定并传入）、有选中地址、总额 > 0。
 */
fun validateCheckout(
    items: List<OrderItem>,
    hasAddress: Boolean,
    total: Money,
    allInStock: Boolean = true,
): CheckoutValidation = when {
    // Checks run in order, so an empty cart reports EMPTY_ITEMS even when no address is chosen.
    items.isEmpty() -> CheckoutValidation.Invalid(CheckoutFailure.EMPTY_ITEMS, "没有可结算的商品")
    !allInStock -> CheckoutValidation.Invalid(CheckoutFailure.OUT_OF_STOCK, "部分商品已缺货或下架，请调整后重试")
    !hasAddress -> CheckoutValidation.Invalid(CheckoutFailure.MISSING_ADDRESS, "请先选择收货地址")
    total.fen <= 0L -> CheckoutValidation.Invalid(CheckoutFailure.NON_POSITIVE_TOTAL, "订单金额必须大于 0")
    else -> CheckoutValidation.Valid
}

/**
 * 判断订单是否应被自动取消（待付款 + 超过支付截止时间）。
 */
fun shouldAutoCancel(order: Order, now: Long): Boolean =
    order.status == OrderStatus.PENDING_PAYMENT && now > order.payDeadlineMs

/**
 * 可回退为可用 (AVAILABLE) 的优惠券：订单关联了优惠券且未过期时返回该券，否则返回 null。
 * 若券已过期则不回退（让其自然保持 EXPIRED）。
 */
fun restorableCoupon(order: Order, now: Long): AppliedCoupon? {
    val applied = order.appliedCoupon ?: return null
    // Expiry is exclusive: a now equal to expiresAtMs already counts as expired.
    return if (now < applied.expiresAtMs) applied else null
}

/** 支付是否已过期。 */
fun isPaymentExpired(payDeadlineMs: Long, nowMs: Long): Boolean = nowMs > payDeadlineMs
