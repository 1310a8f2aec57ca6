/*
 * Declares suspend operations to list, create and cancel GoldAlert price alerts, each reporting
 * its outcome as an ApiResult.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.AlertDirection
import com.garderex.userapp.domain.model.GoldAlert

interface AutoTradeRepository {
    suspend fun getAlerts(): ApiResult<List<GoldAlert>>
    suspend fun createAlert(metalCode: Int, targetPrice: Long, direction: AlertDirection): ApiResult<Unit>
    suspend fun cancelAlert(id: Long): ApiResult<Unit>
}
