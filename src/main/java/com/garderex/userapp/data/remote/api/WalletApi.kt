/*
 * Declares the remote wallet operations behind one suspend interface. These cover cash and metal
 * balances, recharge and withdraw flows, saved payout accounts, and metal trades. Paged queries
 * return WalletRecordPageDto or MetalTradeListDto and default to page 1 with 10 items. Money and
 * weight values travel as strings rather than numbers. Every call suspends, so callers must invoke
 * them from a coroutine.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.data.remote.dto.DirectAlipayRechargeOrderDto
import com.garderex.userapp.data.remote.dto.MetalBalanceDto
import com.garderex.userapp.data.remote.dto.MetalTradeListDto
import com.garderex.userapp.data.remote.dto.RechargeRecordDto
import com.garderex.userapp.data.remote.dto.RechargeSceneTransferRequest
import com.garderex.userapp.data.remote.dto.RechargeTransferRequest
import com.garderex.userapp.data.remote.dto.UserAccountDto
import com.garderex.userapp.data.remote.dto.UserBalanceDto
import com.garderex.userapp.data.remote.dto.WalletConditionRecordDto
import com.garderex.userapp.data.remote.dto.WalletRecordPageDto
import com.garderex.userapp.data.remote.dto.WithdrawRecordDto
import com.garderex.userapp.data.remote.dto.WithdrawRequest

interface WalletApi {
    /**
     * Only getUserBalance declares these exceptions for Java-side callers. The other members
     * declare none, so Java callers cannot catch them as checked exceptions there.
     */
    @Throws(ApiBusinessException::class, SessionExpiredException::class)
    suspend fun getUserBalance(): UserBalanceDto
    suspend fun getMetalBalance(userId: Long): MetalBalanceDto
    /**
     * Recharge history pages by limit, while withdraw and condition records page by pageSize.
     */
    suspend fun getRechargeHistory(page: Int = 1, limit: Int = 10): WalletRecordPageDto<RechargeRecordDto>
    suspend fun submitAlipayRecharge(request: RechargeTransferRequest)
    suspend fun submitBankRecharge(request: RechargeTransferRequest)
    /**
     * Unlike the submit calls, this returns a String result instead of Unit.
     */
    suspend fun rechargePreOrder(amount: String, payType: String): String
    suspend fun createDirectAlipayRechargeOrder(clientRequestId: String, amount: String): DirectAlipayRechargeOrderDto
    suspend fun queryDirectAlipayRechargeResult(orderNo: String): Boolean
    /**
     * The scene variants take RechargeSceneTransferRequest rather than RechargeTransferRequest.
     * This mirrors the plain Alipay and bank submit pair above.
     */
    suspend fun submitAlipaySceneRecharge(request: RechargeSceneTransferRequest)
    suspend fun submitBankSceneRecharge(request: RechargeSceneTransferRequest)
    suspend fun getAccountList(): List<UserAccountDto>
    suspend fun getWithdrawBankNames(): List<String>
    /**
     * Only the first five parameters are required. id and the three bank location fields default
     * to null, so callers may omit them.
     */
    suspend fun saveAccount(
        accountType: Int,
        accountName: String,
        accountNumber: String,
        bankName: String?,
        isDefault: Boolean,
        id: Long? = null,
        bankProvince: String? = null,
        bankCity: String? = null,
        bankBranch: String? = null
    )
    suspend fun deleteAccount(id: Long)
    suspend fun setDefaultAccount(id: Long)
    suspend fun withdraw(request: WithdrawRequest)
    /**
     * userId is optional here, unlike getConditionRecords, which requires it.
     */
    suspend fun getWithdrawHistory(page: Int = 1, pageSize: Int = 10, userId: Long? = null): WalletRecordPageDto<WithdrawRecordDto>
    suspend fun getConditionRecords(userId: Long, type: Int, page: Int = 1, pageSize: Int = 10, recordType: String? = null): WalletRecordPageDto<WalletConditionRecordDto>
    /**
     * expectedAmount and payPassword default to null, so a caller may exchange by weight and
     * metalType alone.
     */
    suspend fun exchangeMetal(weight: String, metalType: Int, expectedAmount: String? = null, payPassword: String? = null)
    suspend fun buyMetal(amount: String, metalType: Int)
    suspend fun transferMaterial(metalType: Int, weight: String, phone: String, realName: String)
    suspend fun getMetalTradeList(page: Int = 1, limit: Int = 10): MetalTradeListDto
}
