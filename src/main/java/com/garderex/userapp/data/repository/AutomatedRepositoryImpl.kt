/*
 * Backs the automated-order repository with remote calls: each method switches to the IO
 * dispatcher, runs one AutomatedApi request inside safeApiCall so failures come back as an
 * ApiResult instead of being thrown, and maps the response DTOs to domain models. The methods
 * share no state beyond the injected api and dispatchers, so they can be called in any order.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.AutomatedApi
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.AutomatedBalance
import com.garderex.userapp.domain.model.AutomatedOrder
import com.garderex.userapp.domain.repository.AutomatedRepository
import kotlinx.coroutines.withContext

class AutomatedRepositoryImpl(
    private val api: AutomatedApi,
    private val dispatchers: DispatcherProvider
) : AutomatedRepository {

    override suspend fun getBalance(): ApiResult<AutomatedBalance> =
        withContext(dispatchers.io) {
            safeApiCall { api.getBalance().toDomain() }
        }

    override suspend fun getOrders(
        page: Int,
        limit: Int,
        metalType: Int,
        dealType: Int
    ): ApiResult<List<AutomatedOrder>> =
        withContext(dispatchers.io) {
            safeApiCall {
                // Keeps only the mapped items and drops the server's total; callers that need
                // paging info use getOrdersPage.
                api.getList(page, limit, metalType, dealType).list.map { it.toDomain() }
            }
        }

    override suspend fun getOrdersPage(
        page: Int,
        limit: Int,
        metalType: Int,
        dealType: Int
    ): ApiResult<PageResult<AutomatedOrder>> =
        withContext(dispatchers.io) {
            safeApiCall {
                val dto = api.getList(page, limit, metalType, dealType)
                PageResult(
                    items = dto.list.map { it.toDomain() },
                    page = page,
                    pageSize = limit,
                    // More pages remain while the items seen so far are fewer than the total
                    hasMore = page.toLong() * limit < dto.total,
                    total = dto.total.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                )
            }
        }

    override suspend fun create(
        dealType: Int,
        metalType: Int,
        price: String,
        weight: String
    ): ApiResult<Unit> =
        withContext(dispatchers.io) {
            safeApiCall { api.create(dealType, metalType, price, weight) }
        }

    override suspend fun cancel(id: Long): ApiResult<Unit> =
        withContext(dispatchers.io) {
            safeApiCall { api.cancel(id) }
        }
}
