/*
 * Deposit operations: listing deposits, creating and submitting deposits either without logistics
 * or by mail, and paying for and confirming postal deposits. Every call suspends and returns an
 * ApiResult, so callers handle success and failure in one place. Image upload returns a String,
 * and the submit calls take their images as lists of strings.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.DepositOrder
import com.garderex.userapp.domain.model.MetalWeightEntry
import com.garderex.userapp.domain.model.PostalDepositNotarizeResult
import com.garderex.userapp.domain.model.PostalDepositOrderPage

interface DepositRepository {
    suspend fun getDepositList(page: Int = 1): ApiResult<List<DepositOrder>>
    suspend fun createNoLogisticsDeposit(weight: Long, remark: String? = null): ApiResult<String>
    suspend fun createMailDeposit(weight: Long, expressNo: String? = null, remark: String? = null): ApiResult<String>
    suspend fun getPostalDepositOrders(page: Int = 1, limit: Int = 20, status: String = ""): ApiResult<PostalDepositOrderPage>
    suspend fun notarizePostalDeposit(postalId: Long, payType: Int? = null): ApiResult<PostalDepositNotarizeResult>
    /**
     * payType defaults to alipay when the caller passes none, and the Boolean result reports the
     * refreshed payment state.
     */
    suspend fun refreshPostalDepositPayment(orderNo: String, payType: String = "alipay"): ApiResult<Boolean>
    suspend fun submitNoLogisticsDeposit(depositWeight: String, images: List<String>, taobaoOrderNo: String): ApiResult<Unit>
    suspend fun submitPostalDeposit(metalInfos: List<MetalWeightEntry>, expressNo: String, expressImages: List<String>): ApiResult<Unit>
    suspend fun confirmReport(orderNo: String): ApiResult<Unit>
    suspend fun uploadGoldImage(bytes: ByteArray, fileName: String, mimeType: String): ApiResult<String>
}
