/*
 * Click action that calls onPay with the held order's prodOrderNo first and orderId second; both
 * are strings, so swapping them would not fail to compile.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.domain.model.FlashSaleOrder

internal class FlashSalePayAction(
    private val onPay: Function2<String, String, Unit>,
    private val order: FlashSaleOrder,
) : Function0<Unit> {
    override fun invoke(): Unit = onPay(order.prodOrderNo, order.orderId)
}
