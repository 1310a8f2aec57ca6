/*
 * Declares the suspend calls behind gold bar ordering: pricing previews, price locking, order
 * creation, and order listing, detail, payment, receipt and cancellation. The two checkout calls
 * have default bodies that call error(), so they throw IllegalStateException unless an
 * implementation overrides them.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.GoldBarCheckoutRequest
import com.garderex.userapp.data.remote.dto.GoldBarCheckoutResultDto
import com.garderex.userapp.data.remote.dto.GoldBarLockPriceResultDto
import com.garderex.userapp.data.remote.dto.GoldBarOrderDetailDto
import com.garderex.userapp.data.remote.dto.GoldBarOrderListDataDto
import com.garderex.userapp.data.remote.dto.GoldBarPricePreviewDto

/**
 * 实体金订单接口：选择结算 previewSelection、锁价下单、订单列表与详情。
 */
interface GoldBarOrderListApi {

    /** 选择结算。默认未实现，会抛 IllegalStateException */
    suspend fun previewSelection(request: GoldBarCheckoutRequest): GoldBarCheckoutResultDto =
        error("实时结算暂不可用")

    /** 锁价下单。默认未实现，会抛 IllegalStateException */
    suspend fun lockForPayment(request: GoldBarCheckoutRequest): GoldBarOrderDetailDto =
        error("下单服务暂不可用")

    /** 实体金结算价预览 */
    suspend fun previewPrice(request: GoldBarPricePreviewRequest): GoldBarPricePreviewDto

    /** 订单列表 */
    suspend fun getOrders(page: Int, limit: Int, status: Int?): GoldBarOrderListDataDto

    /** 订单详情 */
    suspend fun getDetail(orderNo: String): GoldBarOrderDetailDto

    /** 确认支付 */
    suspend fun confirmPay(orderNo: String, payType: String = "transfer")

    /** 确认签收 */
    suspend fun confirmReceive(id: Long)

    /**
     * Identifies the order by numeric id rather than orderNo and returns Unit, so an
     * implementation can report failure only by throwing.
     */
    suspend fun cancelOrder(id: Long)

    /**
     * Every field of the result defaults to null, so a response missing orderNo or alipayRequest
     * still deserializes, and callers must check those fields before use.
     */
    suspend fun createOrder(request: GoldBarCreateOrderRequest): GoldBarCreateOrderResultDto

    /**
     * Locks prices for the cart entries listed in cartIds under the given deliveryType.
     */
    suspend fun lockPrice(request: GoldBarLockPriceRequest): GoldBarLockPriceResultDto

    /**
     * Shares its result type with lockPrice, so both locking paths yield the same shape.
     */
    suspend fun lockPriceByProduct(request: GoldBarProductLockPriceRequest): GoldBarLockPriceResultDto
}
