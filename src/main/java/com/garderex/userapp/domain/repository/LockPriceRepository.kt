/*
 * Defines lock-price order operations: listing orders, fetching one by order number and creating
 * or cancelling orders, each returning an ApiResult. It also records a status locally, a call that
 * returns no result.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.money.Weight
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.LockOrderStatus
import com.garderex.userapp.domain.model.LockPriceOrder

interface LockPriceRepository {
    suspend fun getOrders(): ApiResult<List<LockPriceOrder>>
    suspend fun getOrderDetail(orderNo: String): ApiResult<LockPriceOrder>
    suspend fun createOrder(metalCode: Int, weight: Weight, accumulateType: Int = 0): ApiResult<LockPriceOrder>
    suspend fun cancelOrder(id: Long): ApiResult<Unit>
    suspend fun updateLocalStatus(id: Long, status: LockOrderStatus)
}
