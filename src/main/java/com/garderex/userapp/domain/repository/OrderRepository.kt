/*
 * Declares the order operations a mall client calls: pre-orders, pricing, submission, payment and
 * payment polling, order lists and details, logistics, refunds, item after-sales and reviews.
 * Every call is suspending and wraps its outcome in ApiResult. The signatures chain together:
 * createPreOrder yields a pre-order number that loadPreOrder and computeOrderPrice take, and
 * submitMallOrder yields the order number used by the payment calls. Some members have default
 * bodies that delegate to other members. Others return a 501 error, so an implementation overrides
 * only what it supports.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.data.remote.dto.MallOrderCreateRequest
import com.garderex.userapp.data.remote.dto.OrderComputeRequest
import com.garderex.userapp.data.remote.dto.OrderComputeResultDto
import com.garderex.userapp.data.remote.dto.PreOrderDetailDto
import com.garderex.userapp.domain.model.ItemAfterSaleApplyLine
import com.garderex.userapp.domain.model.ItemAfterSalePreview
import com.garderex.userapp.domain.model.ItemAfterSaleRecord
import com.garderex.userapp.domain.model.LogisticsEvent
import com.garderex.userapp.domain.model.LogisticsInfo
import com.garderex.userapp.domain.model.MallPaymentLaunch
import com.garderex.userapp.domain.model.MallPaymentQueryChannel
import com.garderex.userapp.domain.model.Order
import com.garderex.userapp.domain.model.OrderConfirm
import com.garderex.userapp.domain.model.OrderDraft
import com.garderex.userapp.domain.model.OrderStatus
import com.garderex.userapp.domain.model.PaymentResultInfo
import com.garderex.userapp.domain.model.RefundApplyInfo
import com.garderex.userapp.domain.model.RefundDetail

interface OrderRepository {
    suspend fun createOrder(draft: OrderDraft): ApiResult<Order>
    suspend fun createPreOrder(
        preOrderType: String,
        details: List<PreOrderDetailDto>,
        mallType: Int = 0,
        liveRoomId: Long? = null,
        liveSessionId: Long? = null
    ): ApiResult<String>
    /**
     * Forwards to createPreOrder with the live room and session ids required to be non-null, so
     * implementations handle live and ordinary pre-orders in one place.
     */
    suspend fun createLivePreOrder(
        preOrderType: String,
        details: List<PreOrderDetailDto>,
        mallType: Int = 0,
        liveRoomId: Long,
        liveSessionId: Long
    ): ApiResult<String> = createPreOrder(preOrderType, details, mallType, liveRoomId, liveSessionId)
    suspend fun loadPreOrder(preOrderNo: String): ApiResult<OrderConfirm>
    /**
     * Unpacks each request field into the overload below, which has no default body and so is the
     * only one an implementation must supply. mallType is passed through from the request rather
     * than falling back to that overload's default of 0.
     */
    suspend fun computeOrderPrice(request: OrderComputeRequest): ApiResult<OrderComputeResultDto> =
        computeOrderPrice(
            preOrderNo = request.preOrderNo,
            addressId = request.addressId,
            couponId = request.couponId,
            useIntegral = request.useIntegral,
            shippingType = request.shippingType,
            mallType = request.mallType
        )
    suspend fun computeOrderPrice(
        preOrderNo: String,
        addressId: Long?,
        couponId: Long?,
        useIntegral: Boolean,
        shippingType: Int,
        mallType: Int = 0
    ): ApiResult<OrderComputeResultDto>
    suspend fun submitMallOrder(request: MallOrderCreateRequest): ApiResult<String>
    /**
     * integralDeductionCount defaults to 0, so callers that skip it send no points deduction.
     */
    suspend fun requestMallPayment(orderNo: String, mallType: Int, payType: String, payChannel: String, integralDeductionCount: Int = 0): ApiResult<MallPaymentLaunch>
    /**
     * Needs the order number from submitMallOrder, and the result is a plain Boolean per order and
     * query channel.
     */
    suspend fun queryPayResult(orderNo: String, queryChannel: MallPaymentQueryChannel): ApiResult<Boolean>
    suspend fun getOrders(status: OrderStatus? = null, page: Int = 1, limit: Int = 20, mallType: Int = 0): ApiResult<List<Order>>
    /**
     * Builds a page from getOrders and guesses hasMore from how full the page is. With limit 20, a
     * 20-item page gives hasMore true even if no further rows exist, while 19 items gives false.
     * Error variants are returned as they are.
     */
    suspend fun getOrderPage(status: OrderStatus? = null, page: Int = 1, limit: Int = 20, mallType: Int = 0): ApiResult<PageResult<Order>> {
        return when (val result = getOrders(status = status, page = page, limit = limit, mallType = mallType)) {
            is ApiResult.Success -> ApiResult.Success(PageResult(result.data, page = page, pageSize = limit, hasMore = result.data.size >= limit))
            is ApiResult.Error -> result
            is ApiResult.NetworkError -> result
            is ApiResult.Exception -> result
        }
    }
    suspend fun getOrderDetail(orderNo: String): ApiResult<Order>
    /**
     * The default body makes no call and answers with code 501 and a fixed message, so callers get
     * an ordinary Error until an implementation overrides it.
     */
    suspend fun getPaymentResultInfo(orderNo: String): ApiResult<PaymentResultInfo> = ApiResult.Error(501, "当前仓库未实现支付结果详情")
    suspend fun getPendingPayOrderCount(): ApiResult<Int> = ApiResult.Error(501, "当前仓库未实现待支付订单统计")
    suspend fun getLogisticsList(orderNo: String): ApiResult<List<LogisticsEvent>>
    suspend fun getItemAfterSales(page: Int = 1, limit: Int = 20): ApiResult<List<ItemAfterSaleRecord>> =
        ApiResult.Error(501, "当前仓库未实现商品售后列表")
    /**
     * Uses the same page-fullness rule as getOrderPage. Because getItemAfterSales defaults to a
     * 501 error, this also yields that error unless the list call is overridden.
     */
    suspend fun getItemAfterSalePage(page: Int = 1, limit: Int = 20): ApiResult<PageResult<ItemAfterSaleRecord>> {
        return when (val result = getItemAfterSales(page = page, limit = limit)) {
            is ApiResult.Success -> ApiResult.Success(PageResult(result.data, page = page, pageSize = limit, hasMore = result.data.size >= limit))
            is ApiResult.Error -> result
            is ApiResult.NetworkError -> result
            is ApiResult.Exception -> result
        }
    }
    suspend fun getItemAfterSalePreview(orderId: Long): ApiResult<ItemAfterSalePreview> =
        ApiResult.Error(501, "当前仓库未实现商品售后预览")
    suspend fun createItemAfterSale(
        orderId: Long,
        requestNo: String,
        reason: String,
        remark: String?,
        items: List<ItemAfterSaleApplyLine>
    ): ApiResult<ItemAfterSaleRecord> = ApiResult.Error(501, "当前仓库未实现商品售后申请")
    suspend fun getItemAfterSaleDetail(id: Long): ApiResult<ItemAfterSaleRecord> =
        ApiResult.Error(501, "当前仓库未实现商品售后详情")
    suspend fun trackLogistics(orderNo: String): ApiResult<LogisticsInfo>
    suspend fun getRefundApplyInfo(orderId: String): ApiResult<RefundApplyInfo>
    /**
     * id defaults to null and expressNo and explain default to empty strings, so a caller can send
     * only the reason and images.
     */
    suspend fun applyRefund(
        orderId: String,
        reason: String,
        images: List<String>,
        id: Long? = null,
        expressNo: String = "",
        explain: String = ""
    ): ApiResult<Unit>
    suspend fun cancelOrder(id: Long): ApiResult<Unit>
    suspend fun confirmReceipt(id: Long): ApiResult<Unit>
    /**
     * logisticsScore is optional and anonymous defaults to false, while both other scores are
     * required.
     */
    suspend fun submitProductReview(
        orderNo: String,
        productId: Long,
        unique: String,
        productScore: Int,
        serviceScore: Int,
        comment: String,
        images: List<String>,
        sku: String,
        logisticsScore: Int? = null,
        anonymous: Boolean = false
    ): ApiResult<Unit> = ApiResult.Error(501, "当前仓库未实现评价提交")
    suspend fun getRefundReasons(): ApiResult<List<String>>
    suspend fun getRefundDetail(orderId: String): ApiResult<RefundDetail>
    /**
     * This differs from requestMallPayment: it takes only an order number and a channel, which
     * defaults to "alipay", and returns a String rather than a MallPaymentLaunch.
     */
    suspend fun requestPayment(orderNo: String, payChannel: String = "alipay"): ApiResult<String>
}
