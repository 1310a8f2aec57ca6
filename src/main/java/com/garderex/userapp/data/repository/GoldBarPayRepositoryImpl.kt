/*
 * Fetches the gold-bar product list, creates an instant-pay order and confirms payment through the
 * order API. Each call runs on the IO dispatcher inside safeApiCall, which yields the ApiResult.
 * Order creation checks the response before building the domain order. confirmPay takes an order
 * number, such as the one createInstantPayOrder returns.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.GoldBarOrderApi
import com.garderex.userapp.domain.model.GoldBarInstantPayOrder
import com.garderex.userapp.domain.model.GoldBarSpec
import com.garderex.userapp.domain.repository.GoldBarPayRepository
import kotlinx.coroutines.withContext

/**
 * 金条 App 内下单：商品列表 / 下单 / 确认支付。
 */
class GoldBarPayRepositoryImpl(
    private val api: GoldBarOrderApi,
    private val dispatchers: DispatcherProvider,
) : GoldBarPayRepository {

    override suspend fun getProductList(categoryId: Long?): ApiResult<List<GoldBarSpec>> = safeApiCall {
        withContext(dispatchers.io) { api.getProductList(categoryId) }
    }

    override suspend fun createInstantPayOrder(data: Map<String, String>): ApiResult<GoldBarInstantPayOrder> = safeApiCall {
        withContext(dispatchers.io) {
            val dto = api.createInstantPayOrder(data)
            val no = dto.orderNo.orEmpty()
            // Picks the first non-null of alipayRequest, orderInfo and orderString. A non-null but
            // blank alipayRequest still wins: with alipayRequest "" and orderInfo "x", intent is
            // "" and the check below fails.
            val intent = dto.alipayRequest ?: dto.orderInfo ?: dto.orderString.orEmpty()
            // Both checks run before the domain object is built, so a GoldBarInstantPayOrder is
            // only created with a non-blank number and payload.
            require(no.isNotBlank()) { "买金订单号为空" }
            require(intent.isNotBlank()) { "支付宝支付参数为空" }
            GoldBarInstantPayOrder(no, intent)
        }
    }

    override suspend fun confirmPay(orderNo: String, payChannel: String): ApiResult<Boolean> = safeApiCall {
        withContext(dispatchers.io) { api.confirmPay(orderNo, payChannel) }
    }
}
