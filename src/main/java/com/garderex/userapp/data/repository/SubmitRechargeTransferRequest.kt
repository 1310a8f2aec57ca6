/*
 * Sends a recorded recharge transfer with its voucher, using one of two request shapes. An account
 * with a non-blank accountRef goes to the scene endpoints. Otherwise the account's own fields are
 * copied into a full transfer request. In both branches, the method chooses the Alipay or bank
 * endpoint, and the online payment methods throw instead of sending anything.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.data.remote.dto.RechargeSceneTransferRequest
import com.garderex.userapp.data.remote.dto.RechargeTransferRequest
import com.garderex.userapp.domain.model.RechargeAccount
import com.garderex.userapp.domain.model.RechargeMethod

internal suspend fun WalletRepositoryImpl.submitRechargeTransferRequest(
    account: RechargeAccount,
    amount: Long,
    voucherUrl: String,
    orderNo: String,
    method: RechargeMethod,
) {
    // The scene branch returns early, so the full-account request below is built only when
    // accountRef is blank.
    if (account.accountRef.isNotBlank()) {
        val request = RechargeSceneTransferRequest(
            price = Money(amount).formatYuan(),
            rechargeImage = listOf(voucherUrl),
            accountRef = account.accountRef,
            orderNo = orderNo.trim(),
        )
        when (method) {
            RechargeMethod.ALIPAY_TRANSFER -> api.submitAlipaySceneRecharge(request)
            RechargeMethod.BANK_TRANSFER -> api.submitBankSceneRecharge(request)
            // error throws IllegalStateException, so no transfer request is sent for these
            // methods.
            RechargeMethod.ALIPAY_DIRECT,
            RechargeMethod.YIKE_ALIPAY,
            RechargeMethod.YIKE_WECHAT,
            -> error("在线支付不使用转账凭证接口")
        }
        return
    }
    // Blank account fields are sent as null through ifBlank, while isShow, sort and
    // goldBarMallType are passed as they are.
    val request = RechargeTransferRequest(
        price = Money(amount).formatYuan(),
        rechargeImage = listOf(voucherUrl),
        orderNo = orderNo.trim(),
        id = account.id.ifBlank { null },
        account = account.account.ifBlank { null },
        cardNumber = account.cardNumber.ifBlank { null },
        username = account.username.ifBlank { null },
        bankName = account.bankName.ifBlank { null },
        code = account.code.ifBlank { null },
        isShow = account.isShow,
        sort = account.sort,
        goldBarMallType = account.goldBarMallTypes,
    )
    when (method) {
        RechargeMethod.ALIPAY_TRANSFER -> api.submitAlipayRecharge(request)
        RechargeMethod.BANK_TRANSFER -> api.submitBankRecharge(request)
        RechargeMethod.ALIPAY_DIRECT,
        RechargeMethod.YIKE_ALIPAY,
        RechargeMethod.YIKE_WECHAT,
        -> error("在线支付不使用转账凭证接口")
    }
}
