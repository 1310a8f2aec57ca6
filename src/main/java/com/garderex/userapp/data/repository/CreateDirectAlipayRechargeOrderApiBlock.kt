/*
 * Requests a direct Alipay recharge order for a client request id and amount, checks the reply,
 * and maps it into the domain DirectAlipayRechargeOrder with its amounts parsed as yuan into
 * Money.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.domain.model.DirectAlipayRechargeOrder

internal class CreateDirectAlipayRechargeOrderApiBlock(
    private val impl: WalletRepositoryImpl,
    private val clientRequestId: String,
    private val amount: Long,
) {
    /**
     * A null principal amount, service fee or pay amount throws IllegalStateException, checked in
     * that order before the order number; a blank orderNo then throws IllegalArgumentException, so
     * no partial order is returned.
     */
    suspend operator fun invoke(): DirectAlipayRechargeOrder =
        impl.api.createDirectAlipayRechargeOrder(
            clientRequestId = clientRequestId,
            amount = Money(amount).formatYuan(),
        ).let { order ->
            val principalAmount = Money.ofYuan(checkNotNull(order.principalAmount) { "充值订单缺少入账本金" })
            val serviceFee = Money.ofYuan(checkNotNull(order.serviceFee) { "充值订单缺少手续费" })
            val payAmount = Money.ofYuan(checkNotNull(order.payAmount) { "充值订单缺少实付金额" })
            require(order.orderNo.isNotBlank()) { "充值订单号为空" }
            DirectAlipayRechargeOrder(
                orderNo = order.orderNo,
                principalAmount = principalAmount,
                serviceFee = serviceFee,
                payAmount = payAmount,
                alipayRequest = order.alipayRequest,
                paid = order.paid,
            )
        }
}
