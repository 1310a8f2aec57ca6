/*
 * Declares the suspending remote calls for orders: listing, paying, cancelling and confirming
 * receipt, refund and per-item after-sale requests, reviews, order counts, courier lookup and
 * tracking, pricing, pre-orders, and order creation. Every call suspends, so it must be run from a
 * coroutine. Three result types are shared across calls: the two refund queries both return
 * RefundDetailDto, and payOrder, createOrder and createMallOrder all return OrderPayResultDto.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.data.remote.dto.CreateItemAfterSaleRequest
import com.garderex.userapp.data.remote.dto.ExpressListDto
import com.garderex.userapp.data.remote.dto.ItemAfterSalePageDto
import com.garderex.userapp.data.remote.dto.ItemAfterSalePreviewDto
import com.garderex.userapp.data.remote.dto.ItemAfterSaleRecordDto
import com.garderex.userapp.data.remote.dto.LoadPreOrderDto
import com.garderex.userapp.data.remote.dto.LogisticsDto
import com.garderex.userapp.data.remote.dto.MallOrderCreateRequest
import com.garderex.userapp.data.remote.dto.MallPaymentRequest
import com.garderex.userapp.data.remote.dto.MallPaymentResultDto
import com.garderex.userapp.data.remote.dto.MultiTypeOrderCountDto
import com.garderex.userapp.data.remote.dto.OrderComputeRequest
import com.garderex.userapp.data.remote.dto.OrderComputeResultDto
import com.garderex.userapp.data.remote.dto.OrderCreateRequest
import com.garderex.userapp.data.remote.dto.OrderDto
import com.garderex.userapp.data.remote.dto.OrderListDataDto
import com.garderex.userapp.data.remote.dto.OrderPayResultDto
import com.garderex.userapp.data.remote.dto.PreOrderRequest
import com.garderex.userapp.data.remote.dto.PreOrderResultDto
import com.garderex.userapp.data.remote.dto.RefundDetailDto
import com.garderex.userapp.data.remote.dto.RefundReasonDto
import com.garderex.userapp.data.remote.dto.SubmitProductReviewRequest

interface OrderApi {
    /**
     * The type parameter is nullable. The mallType default is fixed here for every implementation,
     * because Kotlin forbids an override from redeclaring default values.
     */
    suspend fun getOrderList(type: Int?, page: Int, limit: Int, mallType: Int = 0): OrderListDataDto
    suspend fun payOrder(orderNo: String, payChannel: String): OrderPayResultDto
    suspend fun cancelOrder(id: Long)
    suspend fun confirmReceipt(id: Long)
    suspend fun getRefundDetail(orderId: String): RefundDetailDto
    suspend fun getRefundApplyInfo(orderId: String): RefundDetailDto
    suspend fun getRefundReasons(): List<RefundReasonDto>
    /**
     * Only orderId, reason and images are required. The defaults for id, expressNo and explain
     * come from this declaration and apply to every implementation. The call returns Unit, so
     * success is shown only by returning without an exception.
     */
    suspend fun applyRefund(
        orderId: String,
        reason: String,
        images: List<String>,
        id: Long? = null,
        expressNo: String = "",
        explain: String = "",
    )

    /**
     * The after-sale calls take numeric Long ids, while the refund calls above key orders by
     * String orderId.
     */
    suspend fun getItemAfterSaleDetail(id: Long): ItemAfterSaleRecordDto
    suspend fun getItemAfterSalePreview(orderId: Long): ItemAfterSalePreviewDto
    suspend fun createItemAfterSale(request: CreateItemAfterSaleRequest): ItemAfterSaleRecordDto
    suspend fun getItemAfterSales(page: Int, limit: Int): ItemAfterSalePageDto

    suspend fun submitProductReview(request: SubmitProductReviewRequest)
    suspend fun getMultiTypeOrderCount(): MultiTypeOrderCountDto
    suspend fun getOrderDetail(orderNo: String): OrderDto

    @Throws(ApiBusinessException::class, SessionExpiredException::class)
    suspend fun getExpressList(keywords: String): ExpressListDto

    @Throws(ApiBusinessException::class, SessionExpiredException::class)
    suspend fun queryTrack(companyCode: String, trackingNo: String): LogisticsDto
    suspend fun computeOrderPrice(request: OrderComputeRequest): OrderComputeResultDto
    /**
     * createPreOrder returns a PreOrderResultDto, and loadPreOrder reads a pre-order back by its
     * String preOrderNo.
     */
    suspend fun createPreOrder(request: PreOrderRequest): PreOrderResultDto
    suspend fun loadPreOrder(preOrderNo: String): LoadPreOrderDto
    suspend fun createOrder(payload: OrderCreateRequest): OrderPayResultDto
    /**
     * Returns a plain Boolean, so any detail beyond yes or no is not carried by this call.
     */
    suspend fun queryPayResult(orderNo: String, payType: String): Boolean
    suspend fun createMallOrder(request: MallOrderCreateRequest): OrderPayResultDto
    suspend fun mallPayment(request: MallPaymentRequest): MallPaymentResultDto
}
