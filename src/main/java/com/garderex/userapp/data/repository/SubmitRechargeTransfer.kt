/*
 * Checks a recharge transfer before sending it. The amount must be positive, the order number and
 * voucher URL must not be blank, and the account's method must equal the chosen method. Any
 * failure returns ApiResult.Error with code 400 and makes no call.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.domain.model.RechargeAccount
import com.garderex.userapp.domain.model.RechargeMethod

internal suspend fun WalletRepositoryImpl.submitRechargeTransferChecked(
    amountCents: Long,
    orderNo: String,
    voucherUrl: String,
    account: RechargeAccount,
    method: RechargeMethod,
): ApiResult<Unit> {
    if (amountCents <= 0L) return ApiResult.Error(400, "充值金额必须大于0")
    if (orderNo.isBlank()) return ApiResult.Error(400, "请输入订单号")
    if (voucherUrl.isBlank()) return ApiResult.Error(400, "请上传转账图片")
    // This matters because the request function picks the endpoint from method, not from the
    // account.
    if (account.method != method) return ApiResult.Error(400, "充值方式与收款账户不匹配")
    return safeApiCall {
        submitRechargeTransferRequest(
            account = account,
            amount = amountCents,
            voucherUrl = voucherUrl,
            orderNo = orderNo,
            method = method,
        )
    }
}
