/*
 * Covers the recycle order lifecycle. An order is created for a metal and weight and returns a
 * string, orders are listed by page, and later actions are keyed by order number: closing a
 * position, cancelling, confirming the detection report and submitting an express number.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.RecycleOrder

interface RecycleRepository {
    /**
     * Images default to an empty list, so an order can be created without any photos.
     */
    suspend fun createRecycleOrder(metal: MetalType, weight: Long, images: List<String> = emptyList()): ApiResult<String>
    suspend fun getRecycleList(page: Int = 1): ApiResult<List<RecycleOrder>>
    suspend fun closePosition(orderNo: String, realTimePrice: String, closeWeight: String, closeType: Int): ApiResult<Unit>
    suspend fun cancelRecycle(orderNo: String): ApiResult<Unit>
    suspend fun confirmDetectionReport(orderNo: String): ApiResult<Unit>
    suspend fun updateExpress(orderNo: String, expressNo: String, couponId: Int? = null): ApiResult<Unit>
}
