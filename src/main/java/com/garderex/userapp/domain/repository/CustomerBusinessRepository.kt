/*
 * Fetches one page of customer orders of a given type as an ApiResult.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult

interface CustomerBusinessRepository {
    suspend fun orders(type: CustomerOrderType, page: Int): ApiResult<CustomerOrderPage>
}
