/*
 * Puts the custom-factory endpoints and the image upload endpoint behind the domain repository,
 * and wraps every network call in an ApiResult through safeApiCall. Browsing goes from categories
 * to products by category id, then to one product's detail. Ordering goes from creating an order,
 * which may include uploaded form images, to confirming it for payment and then querying the
 * payment result. DTOs are mapped to domain models inside the wrapped block, and no state is kept
 * between calls.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.platform.PickedImage
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.CustomFactoryApi
import com.garderex.userapp.data.remote.api.UploadApi
import com.garderex.userapp.data.remote.dto.CustomFactoryConfirmOrderRequest
import com.garderex.userapp.data.remote.dto.CustomFactoryCreateOrderRequest
import com.garderex.userapp.data.remote.dto.toDetailDomain
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.CustomFactoryCategory
import com.garderex.userapp.domain.model.CustomFactoryOrder
import com.garderex.userapp.domain.model.CustomFactoryPayment
import com.garderex.userapp.domain.model.CustomFactoryProduct
import com.garderex.userapp.domain.model.CustomFactoryProductDetail
import com.garderex.userapp.domain.repository.CustomFactoryRepository

class CustomFactoryRepositoryImpl(
    private val api: CustomFactoryApi,
    private val uploadApi: UploadApi,
    private val dispatchers: DispatcherProvider
) : CustomFactoryRepository {
    /**
     * Each DTO in the list is mapped one by one, so an empty server list becomes an empty domain
     * list.
     */
    override suspend fun getCategories(): ApiResult<List<CustomFactoryCategory>> = safeApiCall { api.getCategories().map { it.toDomain() } }
    override suspend fun getProducts(categoryId: Long): ApiResult<List<CustomFactoryProduct>> = safeApiCall { api.getProducts(categoryId).map { it.toDomain() } }
    override suspend fun getProductDetail(productId: Long): ApiResult<CustomFactoryProductDetail> = safeApiCall { api.getProductDetail(productId).toDetailDomain() }
    /**
     * The server's string response is returned as is, with no mapping.
     */
    override suspend fun createOrder(request: CustomFactoryCreateOrderRequest): ApiResult<String> = safeApiCall { api.createOrder(request) }
    override suspend fun uploadFormImage(image: PickedImage): ApiResult<String> = safeApiCall {
        // Only the URL from the upload response is returned, and every upload from here sends the
        // same fixed number and "custom_factory" tag.
        uploadApi.uploadImage(image.bytes, image.fileName, image.mimeType, 11, "custom_factory").url
    }
    override suspend fun getOrderDetail(orderId: Long): ApiResult<CustomFactoryOrder> = safeApiCall { api.getOrderDetail(orderId).toDomain() }
    override suspend fun getOrderDetailByNo(orderNo: String): ApiResult<CustomFactoryOrder> = safeApiCall { api.getOrderDetailByNo(orderNo).toDomain() }
    /**
     * The response is dropped and Unit is returned, so a success carries no data;
     * queryPaymentResult does the same.
     */
    override suspend fun cancelOrder(orderId: Long): ApiResult<Unit> = safeApiCall { api.cancelOrder(orderId); Unit }
    override suspend fun confirmOrder(request: CustomFactoryConfirmOrderRequest): ApiResult<CustomFactoryPayment> = safeApiCall { api.confirmOrder(request).toDomain() }
    override suspend fun queryPaymentResult(orderNo: String, payType: String): ApiResult<Unit> = safeApiCall { api.queryPaymentResult(orderNo, payType); Unit }
}
