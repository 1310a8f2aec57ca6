/*
 * Declares the wallet data contract as suspending calls that each wrap their outcome in ApiResult,
 * covering balance, paged history, payout accounts, recharge flows, withdrawals and metal trades.
 * Amounts travel as Money, while metal weights arrive as String for selling and transferring but
 * as Long for exchanging. Paged calls default to page 1, and only getBankNames has a body of its
 * own.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.data.remote.dto.MetalTradeListDto
import com.garderex.userapp.data.remote.dto.RechargeRecordDto
import com.garderex.userapp.data.remote.dto.WithdrawRecordDto
import com.garderex.userapp.domain.model.DirectAlipayRechargeOrder
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.RechargeAccount
import com.garderex.userapp.domain.model.RechargeConfig
import com.garderex.userapp.domain.model.RechargeMethod
import com.garderex.userapp.domain.model.UserAccount
import com.garderex.userapp.domain.model.WalletBalance
import com.garderex.userapp.domain.model.WalletRecordPage
import com.garderex.userapp.domain.model.WalletRecordTab
import com.garderex.userapp.domain.model.WithdrawalConfig

interface WalletRepository {
    suspend fun getBalance(): ApiResult<WalletBalance>
    suspend fun getRechargeHistory(page: Int = 1): ApiResult<List<RechargeRecordDto>>
    suspend fun getWithdrawHistory(page: Int = 1): ApiResult<List<WithdrawRecordDto>>
    suspend fun getWalletRecords(
        tab: WalletRecordTab,
        page: Int = 1,
        pageSize: Int = 10,
    ): ApiResult<WalletRecordPage>
    /**
     * Unless an implementation overrides it, this always returns an Error with code 501 and calls
     * no service, so callers must handle the error branch.
     */
    suspend fun getBankNames(): ApiResult<List<String>> = ApiResult.Error(501, "银行列表服务暂不可用")
    suspend fun getAccounts(): ApiResult<List<UserAccount>>
    suspend fun saveAccount(
        type: String,
        name: String,
        number: String,
        bankName: String,
        isDefault: Boolean,
        id: Long? = null,
        bankProvince: String? = null,
        bankCity: String? = null,
        bankBranch: String? = null,
    ): ApiResult<Unit>
    suspend fun deleteAccount(id: Long): ApiResult<Unit>
    suspend fun setDefaultAccount(id: Long): ApiResult<Unit>
    suspend fun rechargePreOrder(amount: Money, payType: String): ApiResult<String>
    suspend fun getRechargeConfig(): ApiResult<RechargeConfig>
    /**
     * On success the upload yields a String, the same type that submitRechargeTransfer takes as
     * voucherUrl.
     */
    suspend fun uploadRechargeVoucher(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
    ): ApiResult<String>
    suspend fun submitRechargeTransfer(
        method: RechargeMethod,
        amount: Money,
        orderNo: String,
        voucherUrl: String,
        account: RechargeAccount,
    ): ApiResult<Unit>
    /**
     * The caller supplies clientRequestId rather than it being generated here, and
     * queryDirectAlipayRechargeResult later reports the outcome for an orderNo only as a Boolean.
     */
    suspend fun createDirectAlipayRechargeOrder(
        clientRequestId: String,
        amount: Money,
    ): ApiResult<DirectAlipayRechargeOrder>
    suspend fun queryDirectAlipayRechargeResult(orderNo: String): ApiResult<Boolean>
    suspend fun getWithdrawalConfig(): ApiResult<WithdrawalConfig>
    /**
     * The amount, the received amount and the balance are passed as three separate Money values,
     * so the caller supplies all three; couponId defaults to null.
     */
    suspend fun withdraw(
        amount: Money,
        received: Money,
        balance: Money,
        account: UserAccount,
        couponId: Long? = null,
    ): ApiResult<Unit>
    suspend fun buyMetal(amount: Money, metalType: MetalType): ApiResult<Unit>
    suspend fun sellMaterial(metalType: MetalType, weightGrams: String, expectedAmount: Money, payPassword: String): ApiResult<Unit>
    suspend fun transferMaterial(metalType: MetalType, weightGrams: String, phone: String, realName: String): ApiResult<Unit>
    /**
     * Weight is a Long here, unlike the String weights of sellMaterial and transferMaterial;
     * expectedAmount may be null.
     */
    suspend fun exchangeMetal(
        weightCg: Long,
        metalType: MetalType,
        expectedAmount: Money? = null,
    ): ApiResult<Unit>
    suspend fun getMetalTradeList(page: Int = 1): ApiResult<MetalTradeListDto>
}
