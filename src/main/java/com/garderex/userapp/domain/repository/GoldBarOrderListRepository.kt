/*
 * Declares the gold-bar order operations: checkout preview and payment locking, paged order lists,
 * order detail, cancel and receive confirmation, price locking by cart or by product, and price
 * preview. The two checkout methods have default bodies that always return a 503 error, so an
 * implementation that does not override them reports the service as unavailable. getOrderPage
 * builds its paging on getOrders, so implementers only need to supply the plain list call.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.data.remote.dto.GoldBarCheckoutRequest
import com.garderex.userapp.data.remote.dto.GoldBarCheckoutResultDto
import com.garderex.userapp.data.remote.dto.GoldBarOrderDetailDto
import com.garderex.userapp.domain.model.GoldBarOrder
import com.garderex.userapp.domain.model.GoldBarOrderDetail
import com.garderex.userapp.domain.model.GoldBarPricePreview

interface GoldBarOrderListRepository {

    suspend fun previewSelection(
        request: GoldBarCheckoutRequest
    ): ApiResult<GoldBarCheckoutResultDto> {
        return ApiResult.Error(503, "实时结算暂不可用")
    }

    suspend fun lockForPayment(
        request: GoldBarCheckoutRequest
    ): ApiResult<GoldBarOrderDetailDto> {
        return ApiResult.Error(503, "下单服务暂不可用")
    }

    suspend fun getOrders(
        page: Int,
        limit: Int,
        status: Int?
    ): ApiResult<List<GoldBarOrder>>

    suspend fun getOrderPage(
        page: Int,
        limit: Int,
        status: Int?
    ): ApiResult<PageResult<GoldBarOrder>> {
        // With limit 20, a page of 20 items reports more to load and a page of 7 reports none. A
        // last page that is exactly full still reports more, so one further empty request follows.
        // Every failure branch returns the original result unchanged, because none of them carries
        // data.
        return when (val result = getOrders(page, limit, status)) {
            // A full page means there may be more to load
            is ApiResult.Success -> ApiResult.Success(
                PageResult(
                    result.data,
                    page,
                    limit,
                    result.data.size >= limit
                )
            )
            is ApiResult.Error -> result
            is ApiResult.NetworkError -> result
            is ApiResult.Exception -> result
        }
    }

    suspend fun getDetail(orderNo: String): ApiResult<GoldBarOrderDetail>

    suspend fun cancelOrder(id: Long): ApiResult<Unit>

    suspend fun confirmReceive(id: Long): ApiResult<Unit>

    suspend fun lockPrice(
        cartIds: List<Long>,
        deliveryType: Int
    ): ApiResult<String>

    suspend fun lockPriceByProduct(
        productId: Long,
        quantity: Int,
        deliveryType: Int
    ): ApiResult<String>

    suspend fun previewPrice(
        orderNo: String,
        deliveryType: Int,
        expressType: Int?
    ): ApiResult<GoldBarPricePreview>
}
