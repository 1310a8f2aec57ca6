/*
 * Gives the domain layer its cart operations by switching each remote call onto the IO dispatcher
 * and wrapping the result in ApiResult through safeApiCall. No state is kept between calls, so the
 * methods can be called in any order.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.GoldBarCartApi
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.GoldBarCartItem
import com.garderex.userapp.domain.repository.GoldBarCartRepository
import kotlinx.coroutines.withContext

/**
 * 购物车 Repository 实现。网络委托给 [safeApiCall]。
 */
class GoldBarCartRepositoryImpl(
    private val api: GoldBarCartApi,
    private val dispatchers: DispatcherProvider,
) : GoldBarCartRepository {

    override suspend fun getList(): ApiResult<List<GoldBarCartItem>> =
        withContext(dispatchers.io) {
            // The DTO-to-domain mapping sits inside the safeApiCall block, so it gets the same
            // wrapping as the request and also runs on the IO dispatcher.
            safeApiCall { api.getList().map { it.toDomain() } }
        }

    /**
     * Arguments are passed to the API unchanged, with no range check on quantity or deliveryType.
     */
    override suspend fun add(productId: Long, quantity: Int, deliveryType: Int): ApiResult<Unit> =
        withContext(dispatchers.io) {
            safeApiCall { api.add(productId, quantity, deliveryType) }
        }

    override suspend fun update(id: Long, quantity: Int, deliveryType: Int): ApiResult<Unit> =
        withContext(dispatchers.io) {
            safeApiCall { api.update(id, quantity, deliveryType) }
        }

    override suspend fun delete(id: Long): ApiResult<Unit> =
        withContext(dispatchers.io) {
            safeApiCall { api.delete(id) }
        }

    override suspend fun clear(): ApiResult<Unit> =
        withContext(dispatchers.io) {
            safeApiCall { api.clear() }
        }
}
