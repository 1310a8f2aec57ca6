/*
 * Asks the wallet API whether a direct Alipay recharge with this order number succeeded.
 */
package com.garderex.userapp.data.repository

/** Queries the result of a direct Alipay recharge order. */
internal class DirectAlipayRechargeQuery(
    private val repo: WalletRepositoryImpl,
    private val orderNo: String,
) {
    /**
     * Not wrapped, so API exceptions reach the caller.
     */
    suspend operator fun invoke(): Boolean =
        repo.api.queryDirectAlipayRechargeResult(orderNo = orderNo)
}
