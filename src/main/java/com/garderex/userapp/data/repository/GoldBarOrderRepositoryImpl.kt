/*
 * Fetches data from the remote gold-bar order API, running each request on the IO dispatcher
 * inside safeApiCall so every outcome comes back as an ApiResult.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.GoldBarOrderApi
import com.garderex.userapp.domain.model.ReceivingAccount
import com.garderex.userapp.domain.repository.GoldBarOrderRepository

import kotlinx.coroutines.withContext

class GoldBarOrderRepositoryImpl(
    private val api: GoldBarOrderApi,
    private val dispatchers: DispatcherProvider,
) : GoldBarOrderRepository {

    override suspend fun getReceivingAccount(metalCode: Int): ApiResult<ReceivingAccount?> =
        safeApiCall {
            // withContext sits inside safeApiCall, so the switch to the IO dispatcher happens
            // within whatever wrapping safeApiCall applies.
            withContext(dispatchers.io) {
                api.getReceivingAccount(metalCode)
            }
        }

    /**
     * Same pattern as above, keyed by product id instead of metal code.
     */
    override suspend fun getProductDetail(productId: Long): ApiResult<ReceivingAccount?> =
        safeApiCall {
            withContext(dispatchers.io) {
                api.getProductDetail(productId)
            }
        }
}
