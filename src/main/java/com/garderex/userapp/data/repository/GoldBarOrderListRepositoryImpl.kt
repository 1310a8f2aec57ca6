/*
 * Wraps the gold bar order endpoints of GoldBarOrderListApi for the domain layer. Every method
 * switches to the IO dispatcher and runs its call inside safeApiCall, so network work stays off
 * the caller's thread and failures come back as ApiResult values rather than exceptions. Responses
 * are mapped to domain types before they are returned. getOrderPage also works out paging state
 * from the server's total, or from the page size when no total is sent.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.GoldBarLockPriceRequest
import com.garderex.userapp.data.remote.api.GoldBarOrderListApi
import com.garderex.userapp.data.remote.api.GoldBarPricePreviewRequest
import com.garderex.userapp.data.remote.api.GoldBarProductLockPriceRequest
import com.garderex.userapp.data.remote.dto.GoldBarCheckoutRequest
import com.garderex.userapp.data.remote.dto.GoldBarPricePreviewDto
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.GoldBarPricePreview
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository
import kotlinx.coroutines.withContext

class GoldBarOrderListRepositoryImpl(
    private val api: GoldBarOrderListApi,
    private val dispatchers: DispatcherProvider
) : GoldBarOrderListRepository {

    /**
     * The request goes to the API unchanged, and the return type is inferred from the wrapped API
     * result.
     */
    override suspend fun previewSelection(request: GoldBarCheckoutRequest) = withContext(dispatchers.io) {
        safeApiCall {
            api.previewSelection(request)
        }
    }

    override suspend fun lockForPayment(request: GoldBarCheckoutRequest) = withContext(dispatchers.io) {
        safeApiCall {
            api.lockForPayment(request)
        }
    }

    override suspend fun lockPrice(cartIds: List<Long>, deliveryType: Int) = withContext(dispatchers.io) {
        // A response without an order number still succeeds here, with an empty string, so callers
        // must check for "" themselves.
        safeApiCall { api.lockPrice(GoldBarLockPriceRequest(cartIds, deliveryType)).orderNo ?: "" }
    }

    override suspend fun lockPriceByProduct(productId: Long, quantity: Int, deliveryType: Int) = withContext(dispatchers.io) {
        safeApiCall { api.lockPriceByProduct(GoldBarProductLockPriceRequest(productId, quantity, deliveryType)).orderNo ?: "" }
    }

    override suspend fun getOrders(page: Int, limit: Int, status: Int?) = withContext(dispatchers.io) {
        // Only the mapped items are returned and any total is dropped; use getOrderPage when
        // paging state is needed.
        safeApiCall { api.getOrders(page, limit, status).list.map { it.toDomain() } }
    }

    override suspend fun getOrderPage(page: Int, limit: Int, status: Int?) = withContext(dispatchers.io) {
        safeApiCall {
            val response = api.getOrders(page, limit, status)
            val list = response.list.map { it.toDomain() }
            val total = response.total
            // Without a total, a full page is taken to mean more pages may follow
            val hasMore = total?.let { page.toLong() * limit < it } ?: (response.list.size >= limit)
            PageResult(
                items = list,
                page = page,
                pageSize = limit,
                hasMore = hasMore,
                total = total?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()
            )
        }
    }

    override suspend fun getDetail(orderNo: String) = withContext(dispatchers.io) {
        safeApiCall { api.getDetail(orderNo).toDomain() }
    }

    override suspend fun previewPrice(orderNo: String, deliveryType: Int, expressType: Int?) = withContext(dispatchers.io) {
        safeApiCall {
            api.previewPrice(
                GoldBarPricePreviewRequest(
                    orderNo = orderNo,
                    deliveryType = deliveryType,
                    // Express type is only sent for delivery type 1
                    expressType = if (deliveryType == 1) expressType else null
                )
            ).toPricePreview()
        }
    }

    /**
     * Unlike the other methods, the ApiResult<Unit> type is declared explicitly, so the API call's
     * result is discarded.
     */
    override suspend fun cancelOrder(id: Long): ApiResult<Unit> = withContext(dispatchers.io) {
        safeApiCall { api.cancelOrder(id) }
    }

    override suspend fun confirmReceive(id: Long): ApiResult<Unit> = withContext(dispatchers.io) {
        safeApiCall { api.confirmReceive(id) }
    }
}

/*
 * Maps a price-preview DTO to the domain model, failing fast with IllegalArgumentException when
 * the delivery type is null or any amount is unusable.
 */

fun GoldBarPricePreviewDto.toPricePreview(): GoldBarPricePreview =
    GoldBarPricePreview(
        deliveryType = requireNotNull(deliveryType) { "价格试算返回的履约方式无效" },
        expressType = expressType,
        payAmount = requirePreviewAmount(payAmount, "应付金额"),
        laborAmount = requirePreviewAmount(laborAmount, "工费"),
        extraFee = requirePreviewAmount(extraFee, "附加费"),
        shippingFee = requirePreviewAmount(shippingFee, "运费"),
        payHandlingFee = requirePreviewAmount(payHandlingFee, "支付手续费"),
    )

/**
 * Null, unparsable, NaN, infinite or negative strings all throw; "12.5" gives 12.5, while "-1"
 * throws.
 */
private fun requirePreviewAmount(value: String?, label: String): Double =
    value?.toDoubleOrNull()
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?: throw IllegalArgumentException("价格试算返回的${label}无效")
