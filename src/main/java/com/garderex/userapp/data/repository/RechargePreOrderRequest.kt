/*
 * Creates a recharge pre-order through the wallet API, sending the Money amount as a
 * yuan-formatted string along with the pay type.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money

/** Creates a recharge pre-order for the amount formatted in yuan. */
internal class RechargePreOrderRequest(
    private val repo: WalletRepositoryImpl,
    private val amount: Money,
    private val payType: String,
) {
    /**
     * Returns the string the API gives back.
     */
    suspend operator fun invoke(): String =
        repo.api.rechargePreOrder(amount = amount.formatYuan(), payType = payType)
}
