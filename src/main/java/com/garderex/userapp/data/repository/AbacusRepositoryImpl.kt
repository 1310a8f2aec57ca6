package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.AbacusApi
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.AbacusPrice
import com.garderex.userapp.domain.model.AbacusRecord
import com.garderex.userapp.domain.repository.AbacusRepository
import kotlinx.coroutines.withContext

/** 仓储实现 */
class AbacusRepositoryImpl(
    private val api: AbacusApi,
    private val dispatchers: DispatcherProvider,
) : AbacusRepository {

    override suspend fun getList(
        page: Int,
        limit: Int,
        status: Boolean?,
        userId: Long,
    ): ApiResult<List<AbacusRecord>> = withContext(dispatchers.io) {
        // Only the mapped list is kept and the server's total is dropped; getListPage is the
        // variant that reports paging.
        safeApiCall { api.getList(page = page, limit = limit, status = status, userId = userId).list.map { it.toDomain() } }
    }

    override suspend fun getListPage(
        page: Int,
        limit: Int,
        status: Boolean?,
        userId: Long,
    ): ApiResult<PageResult<AbacusRecord>> = withContext(dispatchers.io) {
        safeApiCall {
            val resp = api.getList(page = page, limit = limit, status = status, userId = userId)
            // The product is computed in Long so it cannot overflow Int. With limit 20 and total
            // 45, page 2 gives 40 < 45, so hasMore is true; page 3 gives 60, so it is false. The
            // total is capped at Int.MAX_VALUE before narrowing.
            PageResult(
                items = resp.list.map { it.toDomain() },
                page = page,
                pageSize = limit,
                hasMore = page.toLong() * limit < resp.total,
                total = resp.total.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            )
        }
    }

    override suspend fun getCurrentPrice(): ApiResult<AbacusPrice> = withContext(dispatchers.io) {
        safeApiCall { api.getCurrentPrice().toDomain() }
    }

    override suspend fun addRecord(purchasePrice: String, weight: String): ApiResult<Unit> = withContext(dispatchers.io) {
        safeApiCall {
            // Creation always sends status 1 (selling sends 0) and returns Unit instead of the
            // response.
            api.create(status = 1, purchasePrice = purchasePrice, weight = weight)
            Unit
        }
    }

    override suspend fun sellRecord(id: Long, sellPrice: String): ApiResult<Unit> = withContext(dispatchers.io) {
        safeApiCall {
            // Selling sends the price with status 0 and discards the API's response.
            api.update(id = id, sellPrice = sellPrice, status = 0)
            Unit
        }
    }

    /** 删除记录 */
    override suspend fun deleteRecord(id: Long): ApiResult<Unit> = withContext(dispatchers.io) {
        // Like the other writes, a successful call reports only Unit.
        safeApiCall { api.delete(id = id); Unit }
    }
}
