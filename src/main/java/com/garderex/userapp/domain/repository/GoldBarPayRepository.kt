/*
 * Declares the gold bar instant-pay calls. They list specs, optionally by category, create an
 * order from a string map, and confirm payment by order number and channel. All of them suspend
 * and return ApiResult.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GoldBarInstantPayOrder
import com.garderex.userapp.domain.model.GoldBarSpec

interface GoldBarPayRepository {
    suspend fun getProductList(categoryId: Long? = null): ApiResult<List<GoldBarSpec>>
    suspend fun createInstantPayOrder(data: Map<String, String>): ApiResult<GoldBarInstantPayOrder>
    suspend fun confirmPay(orderNo: String, payChannel: String): ApiResult<Boolean>
}
