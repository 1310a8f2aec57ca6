/*
 * Checks a withdrawal request locally, then sends it to the remote withdraw call through
 * safeApiCall. The chosen payout account decides whether bank fields or the Alipay field are
 * filled.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.data.remote.dto.WithdrawRequest
import com.garderex.userapp.domain.model.UserAccount

internal suspend fun WalletRepositoryImpl.withdrawResult(
    amount: Long,
    balance: Long,
    received: Long,
    account: UserAccount,
    couponId: Long?,
): ApiResult<Unit> {
    if (amount <= 0L) return ApiResult.Error(400, "提现金额必须大于 0")
    if (amount > balance) return ApiResult.Error(400, "提现金额不能超过可用余额")
    // Received is the net payout. It may be zero but never more than the nominal amount: amount
    // 100 with received 98 passes, and received 101 is rejected.
    if (received < 0L || received > amount) return ApiResult.Error(400, "实际到账金额无效")
    return safeApiCall {
        // Any account type other than "bank" is sent as Alipay, with the account number in the
        // alipay field and every bank field null.
        val isBank = account.type == "bank"
        api.withdraw(
            WithdrawRequest(
                extractType = if (isBank) "bank" else "alipay",
                amount = Money(received).formatYuan(),
                money = Money(amount).formatYuan(),
                name = account.name,
                bankName = account.bankName.takeIf { isBank },
                bankAddress = listOf(account.bankProvince, account.bankCity, account.bankBranch)
                    .joinToString(" ").takeIf { isBank },
                cardNumber = account.number.takeIf { isBank },
                alipayCode = account.number.takeIf { !isBank },
                couponId = couponId?.takeIf { it > 0L },
            ),
        )
    }
}
