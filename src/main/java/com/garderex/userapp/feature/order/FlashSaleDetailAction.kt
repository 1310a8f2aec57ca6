/*
 * Click action that hands its stored FlashSaleOrder to onOpenDetail through the private openDetail
 * helper each time it is invoked.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.domain.model.FlashSaleOrder

internal class FlashSaleDetailAction(
    private val onOpenDetail: Function1<FlashSaleOrder, Unit>,
    private val order: FlashSaleOrder,
) : Function0<Unit> {
    override fun invoke(): Unit = openDetail()

    private fun openDetail(): Unit = onOpenDetail(order)
}
