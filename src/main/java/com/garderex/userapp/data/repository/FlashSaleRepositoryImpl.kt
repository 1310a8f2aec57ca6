/*
 * Wraps each flash-sale API call in safeApiCall and maps the DTOs to domain models, so callers get
 * an ApiResult instead of raw responses. The calls pass identifiers along a chain. preOrder and
 * loadPreOrder yield a pre-order. setAddress and createOrder take its preOrderNo. createOrder
 * returns the orderNo that payOrder and paymentCallback need. getOrderList turns one page of
 * orders into a PageResult and works out paging from whatever counts the server sends.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.FlashSaleApi
import com.garderex.userapp.data.remote.dto.FlashSaleOrderCreateRequest
import com.garderex.userapp.data.remote.dto.FlashSaleOrderListRequest
import com.garderex.userapp.data.remote.dto.FlashSaleOrderPayRequest
import com.garderex.userapp.data.remote.dto.FlashSalePreOrderDetail
import com.garderex.userapp.data.remote.dto.FlashSalePreOrderRequest
import com.garderex.userapp.data.remote.dto.FlashSaleProductGroupRequest
import com.garderex.userapp.data.remote.dto.FlashSaleSetAddressRequest
import com.garderex.userapp.data.remote.dto.FlashSaleSuccessCallbackRequest
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.FlashSaleGroup
import com.garderex.userapp.domain.model.FlashSaleOrder
import com.garderex.userapp.domain.model.FlashSalePreOrder
import com.garderex.userapp.domain.model.FlashSaleProduct
import com.garderex.userapp.domain.repository.FlashSaleRepository

class FlashSaleRepositoryImpl(
    private val api: FlashSaleApi,
    private val dispatchers: DispatcherProvider
) : FlashSaleRepository {
    override suspend fun getProductGroups(page: Int, limit: Int, queryDate: String?): ApiResult<List<FlashSaleGroup>> =
        safeApiCall {
            // A missing groupList becomes an empty list rather than failing the call.
            api.getProductGroup(FlashSaleProductGroupRequest(limit = limit, pages = page, queryDate = queryDate))
                .groupList.orEmpty().map { it.toDomain() }
        }

    override suspend fun getProductDetail(id: Long): ApiResult<FlashSaleProduct> =
        safeApiCall { api.getProductDetail(id).toDomain() }

    override suspend fun preOrder(attrValueId: Long, seckillProductId: Long, productNum: Int): ApiResult<FlashSalePreOrder> =
        safeApiCall {
            // The request always carries exactly one line item, built from the single attribute,
            // product and quantity given.
            api.preOrder(FlashSalePreOrderRequest(
                orderDetails = listOf(FlashSalePreOrderDetail(attrValueId, seckillProductId, productNum))
            )).toDomain()
        }

    override suspend fun loadPreOrder(preOrderNo: String): ApiResult<FlashSalePreOrder> =
        safeApiCall { api.loadPreOrder(preOrderNo).toDomain() }

    override suspend fun setAddress(preOrderNo: String, orderNo: String, addressId: Long, expressType: Int, couponId: Long): ApiResult<FlashSalePreOrder> =
        safeApiCall {
            val dto = api.setAddress(FlashSaleSetAddressRequest(preOrderNo, orderNo, addressId, expressType, couponId))
            // Only the order info comes from the response. The preOrderNo is echoed from the
            // argument, and the two numeric fields are always zero here, so callers should read
            // totals from loadPreOrder instead.
            FlashSalePreOrder(preOrderNo, 0, dto.orderInfoVo?.toDomain(), 0.0)
        }

    override suspend fun createOrder(preOrderNo: String, mallType: Int, payType: String, payChannel: String, mark: String): ApiResult<String> =
        safeApiCall {
            val dto = api.createOrder(
                FlashSaleOrderCreateRequest(preOrderNo, mallType, payType, payChannel, mark)
            )
            // The camel-case field is tried first, then the snake-case one. If both are null,
            // error() throws with the message that no order number was returned.
            dto.orderNo ?: dto.orderNoSnake
                ?: error("创建订单失败：未返回订单号")
        }

    override suspend fun payOrder(orderNo: String, mallType: Int, payType: String, payChannel: String, integralDeductionCount: Int): ApiResult<Pair<String, String?>> =
        safeApiCall {
            val dto = api.payOrder(FlashSaleOrderPayRequest(orderNo, mallType, payType, payChannel, integralDeductionCount = integralDeductionCount))
            (dto.payType ?: "alipay") to dto.alipayRequest
        }

    override suspend fun paymentCallback(orderNo: String, payType: String, mark: String): ApiResult<Unit> =
        safeApiCall {
            // The response body is discarded. Success only means the call completed.
            api.paymentCallback(FlashSaleSuccessCallbackRequest(orderNo, payType, mark)); Unit
        }

    override suspend fun getOrderList(page: Int, limit: Int, status: Int): ApiResult<PageResult<FlashSaleOrder>> =
        safeApiCall {
            val dto = api.getOrderList(FlashSaleOrderListRequest(page = page, limit = limit, status = status))
            val list = dto.list.orEmpty().map { it.toDomain() }
            // Server page and limit are used only when positive, otherwise the requested ones. For
            // example, totalPage 3 at page 2 gives hasMore true. With total 45, page 2 and limit
            // 20, the check 40 < 45 gives true. With neither count, 20 items at limit 20 gives
            // true.
            PageResult(
                items = list,
                page = dto.page?.takeIf { it > 0 } ?: page,
                pageSize = dto.limit?.takeIf { it > 0 } ?: limit,
                // Prefer totalPage, then total, else assume more when a full page came back
                hasMore = dto.totalPage?.let { (dto.page?.takeIf { p -> p > 0 } ?: page) < it }
                    ?: dto.total?.let { (dto.page?.takeIf { p -> p > 0 } ?: page).toLong() * (dto.limit?.takeIf { l -> l > 0 } ?: limit) < it }
                    ?: (list.size >= limit),
                total = dto.total
            )
        }

    /**
     * The response is ignored, and only success or failure is reported.
     */
    override suspend fun rollbackStock(id: Long): ApiResult<Unit> =
        safeApiCall { api.rollbackStock(id); Unit }
}
