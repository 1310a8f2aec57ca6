/*
 * Suspending calls for recycle orders: create one, list them by page, then act on a single order
 * by its number or through a request object to cancel it, confirm its detection report, update
 * express details or close a position.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.CreateRecycleRequest
import com.garderex.userapp.data.remote.dto.RecycleClosePositionRequest
import com.garderex.userapp.data.remote.dto.RecycleCreateResultDto
import com.garderex.userapp.data.remote.dto.RecycleExpressRequest
import com.garderex.userapp.data.remote.dto.RecycleOrderListDto

interface RecycleApi {
    suspend fun createRecycleOrder(request: CreateRecycleRequest): RecycleCreateResultDto

    /**
     * Without arguments this fetches the first page of twenty orders.
     */
    suspend fun getRecycleList(page: Int = 1, limit: Int = 20): RecycleOrderListDto

    suspend fun cancelRecycle(orderNo: String)

    suspend fun confirmDetectionReport(orderNo: String)

    suspend fun updateExpress(request: RecycleExpressRequest)

    suspend fun closePosition(request: RecycleClosePositionRequest)
}
