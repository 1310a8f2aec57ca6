/*
 * Defines the custom-product contract: browsing categories and products, reading a product's
 * detail, uploading form images, creating and confirming orders, checking a payment result, and
 * reading or cancelling an order. Only the browsing calls and createOrder lack a default. Every
 * other method returns ApiResult.Error with code 501 unless an implementation overrides it.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.PickedImage
import com.garderex.userapp.data.remote.dto.CustomFactoryConfirmOrderRequest
import com.garderex.userapp.data.remote.dto.CustomFactoryCreateOrderRequest
import com.garderex.userapp.domain.model.CustomFactoryCategory
import com.garderex.userapp.domain.model.CustomFactoryOrder
import com.garderex.userapp.domain.model.CustomFactoryPayment
import com.garderex.userapp.domain.model.CustomFactoryProduct
import com.garderex.userapp.domain.model.CustomFactoryProductDetail

interface CustomFactoryRepository {
    suspend fun getCategories(): ApiResult<List<CustomFactoryCategory>>
    suspend fun getProducts(categoryId: Long = 0L): ApiResult<List<CustomFactoryProduct>>
    suspend fun getProductDetail(productId: Long): ApiResult<CustomFactoryProductDetail>
    /**
     * Without an override, no image is sent, and the caller receives the 501 error and its message
     * instead of a String.
     */
    suspend fun uploadFormImage(image: PickedImage): ApiResult<String> =
        ApiResult.Error(501, "当前仓库未实现定制图片上传")

    suspend fun createOrder(request: CustomFactoryCreateOrderRequest): ApiResult<String>
    suspend fun confirmOrder(request: CustomFactoryConfirmOrderRequest): ApiResult<CustomFactoryPayment> =
        ApiResult.Error(501, "当前仓库未实现定制订单确认")
    suspend fun queryPaymentResult(orderNo: String, payType: String): ApiResult<Unit> =
        ApiResult.Error(501, "当前仓库未实现定制支付结果查询")

    /**
     * An order can be read by numeric id or by an order number string, and each lookup has its own
     * default, so an implementation may override just one.
     */
    suspend fun getOrderDetail(orderId: Long): ApiResult<CustomFactoryOrder> =
        ApiResult.Error(501, "当前仓库未实现定制订单详情")

    suspend fun getOrderDetailByNo(orderNo: String): ApiResult<CustomFactoryOrder> =
        ApiResult.Error(501, "当前仓库未实现按订单号查询定制订单")

    suspend fun cancelOrder(orderId: Long): ApiResult<Unit> =
        ApiResult.Error(501, "当前仓库未实现取消定制订单")
}
