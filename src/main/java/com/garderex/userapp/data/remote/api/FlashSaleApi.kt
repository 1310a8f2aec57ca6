/*
 * Declares the suspending remote calls behind the flash-sale purchase flow: browsing product
 * groups and details, previewing a checkout, setting its address, creating and paying an order,
 * reporting payment success, listing orders and rolling back stock. Most calls take one request
 * DTO and return a wrapper or result DTO. preOrder and loadPreOrder share the same result type, so
 * a checkout preview can be fetched again later using only its pre-order number.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.FlashSaleCreateOrderResultDto
import com.garderex.userapp.data.remote.dto.FlashSaleGroupListWrapperDto
import com.garderex.userapp.data.remote.dto.FlashSaleOrderCreateRequest
import com.garderex.userapp.data.remote.dto.FlashSaleOrderListRequest
import com.garderex.userapp.data.remote.dto.FlashSaleOrderListWrapperDto
import com.garderex.userapp.data.remote.dto.FlashSaleOrderPayRequest
import com.garderex.userapp.data.remote.dto.FlashSalePayResultDto
import com.garderex.userapp.data.remote.dto.FlashSalePreOrderRequest
import com.garderex.userapp.data.remote.dto.FlashSalePreOrderResultDto
import com.garderex.userapp.data.remote.dto.FlashSaleProductDetailWrapperDto
import com.garderex.userapp.data.remote.dto.FlashSaleProductGroupRequest
import com.garderex.userapp.data.remote.dto.FlashSaleSetAddressRequest
import com.garderex.userapp.data.remote.dto.FlashSaleSetAddressResultDto
import com.garderex.userapp.data.remote.dto.FlashSaleSuccessCallbackRequest

/**
 * Every member suspends, so callers need a coroutine. paymentCallback and rollbackStock return
 * nothing, so their outcome can only surface as a thrown exception. getProductDetail and
 * rollbackStock take a bare Long id rather than a request DTO.
 */
interface FlashSaleApi {

    /** 秒杀分组列表 */
    suspend fun getProductGroup(request: FlashSaleProductGroupRequest): FlashSaleGroupListWrapperDto

    /** 秒杀商品详情 */
    suspend fun getProductDetail(id: Long): FlashSaleProductDetailWrapperDto

    /** 购买结算预览 */
    suspend fun preOrder(request: FlashSalePreOrderRequest): FlashSalePreOrderResultDto

    /** 创建秒杀订单 */
    suspend fun createOrder(request: FlashSaleOrderCreateRequest): FlashSaleCreateOrderResultDto

    /** 按预下单号加载预下单结果 */
    suspend fun loadPreOrder(preOrderNo: String): FlashSalePreOrderResultDto

    /** 秒杀订单支付 */
    suspend fun payOrder(request: FlashSaleOrderPayRequest): FlashSalePayResultDto

    /** 秒杀支付成功回调 */
    suspend fun paymentCallback(request: FlashSaleSuccessCallbackRequest)

    /** 设置购买结算地址 */
    suspend fun setAddress(request: FlashSaleSetAddressRequest): FlashSaleSetAddressResultDto

    /** 秒杀订单列表 */
    suspend fun getOrderList(request: FlashSaleOrderListRequest): FlashSaleOrderListWrapperDto

    /** 回滚秒杀库存 */
    suspend fun rollbackStock(id: Long)
}
