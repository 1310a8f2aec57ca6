/*
 * Declares the suspend calls for the custom-factory flow: browsing categories and products,
 * creating an order that returns its order number, loading an order, confirming or cancelling it,
 * and checking payment.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.CustomFactoryCategoryDto
import com.garderex.userapp.data.remote.dto.CustomFactoryConfirmOrderRequest
import com.garderex.userapp.data.remote.dto.CustomFactoryConfirmOrderResultDto
import com.garderex.userapp.data.remote.dto.CustomFactoryCreateOrderRequest
import com.garderex.userapp.data.remote.dto.CustomFactoryOrderDto
import com.garderex.userapp.data.remote.dto.CustomFactoryProductDto

interface CustomFactoryApi {

    suspend fun getCategories(): List<CustomFactoryCategoryDto>

    /**
     * A categoryId of 0 is passed when the caller omits it.
     */
    suspend fun getProducts(categoryId: Long = 0L): List<CustomFactoryProductDto>

    suspend fun getProductDetail(productId: Long): CustomFactoryProductDto

    /** 返回订单号 */
    suspend fun createOrder(request: CustomFactoryCreateOrderRequest): String

    /**
     * An order can be loaded either by the number that createOrder returns or by its numeric id.
     */
    suspend fun getOrderDetailByNo(orderNo: String): CustomFactoryOrderDto

    suspend fun getOrderDetail(orderId: Long): CustomFactoryOrderDto

    suspend fun confirmOrder(request: CustomFactoryConfirmOrderRequest): CustomFactoryConfirmOrderResultDto

    suspend fun cancelOrder(orderId: Long)

    /**
     * This call returns no value, so callers learn nothing about the outcome from a return value.
     */
    suspend fun queryPaymentResult(orderNo: String, payType: String)
}
