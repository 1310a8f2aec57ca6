/*
 * Holds one order's amounts, status, refund details and item after-sale counters, and derives
 * three read-only flags from them: whether any after-sale activity exists, whether an after-sale
 * application may be made, and whether payment is still pending. The flags are getters, so they
 * are recomputed from the constructor values on every access.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

/**
 * Each Money amount is stored as given; total is not computed from the other amounts here. id
 * defaults to 0, which supportsAfterSaleApplication treats as an order that has not been saved.
 */
data class Order(
  val orderNo: String,
  val id: Long = 0L,
  val items: List<OrderItem>,
  val address: Address?,
  val appliedCoupon: AppliedCoupon?,
  val itemsTotal: Money,
  val couponDeduction: Money,
  val shippingFee: Money,
  val total: Money,
  val status: OrderStatus,
  val createdAtMs: Long,
  /** 待支付截止时间（毫秒）。 */
  val payDeadlineMs: Long,
  /** 订单补充说明，空串表示无。 */
  val statusMessage: String = "",
  val createdAtText: String = "",
  val paidAtText: String = "",
  val deliveryName: String = "",
  val deliveryType: String = "",
  val deliveryId: String = "",
  val refundStatus: Int? = null,
  val refundAmount: Money? = null,
  val refundAppliedAt: String = "",
  val refundReason: String = "",
  /** 会员优惠金额。 */
  val vipDiscount: Money = Money.ofFen(0),
  val merchant: OrderMerchant? = null,
  val hasItemAftersale: Boolean = false,
  val itemAftersaleSummaryStatus: String = "",
  val itemAftersaleCount: Int = 0,
  val itemAftersaleOpenCount: Int = 0,
  val itemAftersaleSuccessQty: Int = 0,
  val mallType: Int = 0,
) {
  /**
   * Because && binds tighter than ||, the summary status counts only when it is both non-blank and
   * not "NONE". For example, all counters 0, hasItemAftersale false, status "NONE" and
   * refundStatus null gives false. A null refundStatus is treated as 0.
   */
  val hasAfterSale: Boolean
    get() = hasItemAftersale ||
      itemAftersaleCount > 0 ||
      itemAftersaleOpenCount > 0 ||
      itemAftersaleSuccessQty > 0 ||
      !itemAftersaleSummaryStatus.isBlank() &&
      itemAftersaleSummaryStatus != "NONE" ||
      (refundStatus ?: 0) > 0

  /** 平台商城（mallType 为 0）的已落库订单，未退款且处于待发货、已发货或待评价时可申请售后。 */
  val supportsAfterSaleApplication: Boolean
    get() = mallType == 0 &&
      id > 0L &&
      (refundStatus ?: 0) == 0 &&
      setOf(OrderStatus.PENDING_SHIPMENT, OrderStatus.SHIPPED, OrderStatus.PENDING_REVIEW).contains(status)

  /** 仍在“待付款”状态的订单。 */
  val isPendingPayment: Boolean get() = status == OrderStatus.PENDING_PAYMENT
}

/*
 * Maps each order status to its integer mall type code.
 */

fun OrderStatus.toMallTypeCode(): Int = when (this) {
    OrderStatus.PENDING_PAYMENT -> 0
    OrderStatus.PENDING_SHIPMENT -> 1
    OrderStatus.SHIPPED -> 2
    OrderStatus.PENDING_REVIEW -> 3
    OrderStatus.COMPLETED -> 4
    // Refunding maps to -3, and 5 is never returned.
    OrderStatus.REFUNDING -> -3
    OrderStatus.CANCELLED -> 6
}
