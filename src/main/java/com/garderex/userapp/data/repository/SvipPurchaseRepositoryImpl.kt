/*
 * Fetches the SVIP price, creates purchase orders and checks Alipay payment results through
 * SvipPurchaseApi. Each call runs on the io dispatcher and is wrapped in safeApiCall to produce an
 * ApiResult. Both order entry points funnel into createOrderInternal, which validates the server
 * reply before building a SvipPurchaseOrder. No mutable state is kept.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.SvipPurchaseApi
import com.garderex.userapp.data.remote.dto.SvipPurchaseRequestDto
import com.garderex.userapp.domain.repository.SvipPurchaseOrder
import com.garderex.userapp.domain.repository.SvipPurchaseRepository
import kotlinx.coroutines.withContext

class SvipPurchaseRepositoryImpl(
    private val api: SvipPurchaseApi,
    private val dispatchers: DispatcherProvider
) : SvipPurchaseRepository {

    override suspend fun getPrice(): ApiResult<String> = withContext(dispatchers.io) {
        safeApiCall {
            // Whitespace is trimmed, and a blank reply falls back to DEFAULT_PRICE, so a
            // successful result is never blank.
            api.getPrice().trim().ifBlank { DEFAULT_PRICE }
        }
    }

    override suspend fun createAlipayOrder(price: String): ApiResult<SvipPurchaseOrder> =
        withContext(dispatchers.io) {
            createOrderInternal(price, "alipay", true)
        }

    override suspend fun createOrder(price: String, payType: String): ApiResult<SvipPurchaseOrder> =
        withContext(dispatchers.io) {
            // Only the exact string "alipay" requires payment parameters.
            createOrderInternal(price, payType, payType == "alipay")
        }

    private suspend fun createOrderInternal(
        price: String,
        payType: String,
        requireAlipayRequest: Boolean
    ): ApiResult<SvipPurchaseOrder> {
        return safeApiCall {
            val result = api.buy(SvipPurchaseRequestDto(price, payType))
            val alipayRequest = result.alipayRequest.orEmpty()
            // With requireAlipayRequest false this always passes; with it true, a null or blank
            // alipayRequest throws here.
            require(!requireAlipayRequest || alipayRequest.isNotBlank()) { "服务器未返回支付宝支付参数" }
            // A null order number fails too, since orEmpty turns it into a blank string.
            require(!result.orderNo.orEmpty().isBlank()) { "服务器未返回会员订单号" }
            SvipPurchaseOrder(
                orderNo = result.orderNo.orEmpty(),
                alipayRequest = alipayRequest,
                actualPayAmount = result.actualPayAmount
            )
        }
    }

    override suspend fun queryAlipayResult(orderNo: String): ApiResult<Boolean> =
        withContext(dispatchers.io) {
            safeApiCall { api.queryAlipayResult(orderNo) }
        }

    private companion object {
        const val DEFAULT_PRICE = "199"
    }
}
