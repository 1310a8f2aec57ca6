/*
 * Serves metal prices per MetalType both as an observable StateFlow and as a synchronous snapshot.
 * refresh is the only suspend call, and it reports failure through ApiResult.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GoldPrice
import com.garderex.userapp.domain.model.MetalType
import kotlinx.coroutines.flow.StateFlow

interface GoldPriceRepository {
    fun observePrice(metal: MetalType): StateFlow<GoldPrice?>
    suspend fun refresh(): ApiResult<Unit>
    fun currentPrice(metal: MetalType): GoldPrice?
}
