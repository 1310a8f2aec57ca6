/*
 * Declares balance, order listing, cancel and create operations for automated orders.
 * getOrdersPage adapts the plain list returned by getOrders into a PageResult.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.domain.model.AutomatedBalance
import com.garderex.userapp.domain.model.AutomatedOrder

interface AutomatedRepository {
    suspend fun getBalance(): ApiResult<AutomatedBalance>
    suspend fun getOrders(page: Int, limit: Int, metalType: Int, dealType: Int): ApiResult<List<AutomatedOrder>>
    suspend fun getOrdersPage(
        page: Int,
        limit: Int,
        metalType: Int,
        dealType: Int,
    ): ApiResult<PageResult<AutomatedOrder>> {
        // The fourth PageResult argument is true when the page came back full. With limit 20, 20
        // orders gives true and 19 gives false, so an exactly full last page still reports true.
        // Non-success results pass through unchanged.
        return when (val result = getOrders(page, limit, metalType, dealType)) {
            is ApiResult.Success -> ApiResult.Success(
                PageResult(result.data, page, limit, result.data.size >= limit),
            )
            is ApiResult.Error -> result
            is ApiResult.NetworkError -> result
            is ApiResult.Exception -> result
        }
    }
    suspend fun cancel(id: Long): ApiResult<Unit>
    suspend fun create(dealType: Int, metalType: Int, price: String, weight: String): ApiResult<Unit>
}
