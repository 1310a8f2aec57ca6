/*
 * Holds a checkout draft of cart ids, items, address, coupon, shipping fee and pay channel, and
 * works out its money totals from them.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

data class OrderDraft(
    val cartIds: List<Long>,
    val items: List<OrderItem>,
    val address: Address?,
    val appliedCoupon: AppliedCoupon? = null,
    val shippingFee: Money = Money.ofFen(0L),
    val allInStock: Boolean = true,
    /** 默认支付方式 alipay */
    val payChannel: String = "alipay",
) {
    /**
     * These getters recompute on every read, so totals always follow the current fields.
     */
    val itemsTotal: Money get() = itemsTotal(items)
    /**
     * With no coupon, the deduction is zero.
     */
    val couponDeduction: Money get() = appliedCoupon?.deduction ?: Money.ofFen(0L)
    val total: Money get() = orderTotal(itemsTotal, couponDeduction, shippingFee)
}

fun draftTotal(draft: OrderDraft): Money = draft.total
