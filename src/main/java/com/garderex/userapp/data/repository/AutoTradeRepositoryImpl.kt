/*
 * Reads, creates and deletes the logged-in user's gold price alerts through the remote API, taking
 * the user id from the locally stored session. Each call runs on the IO dispatcher and wraps its
 * request in safeApiCall, so failures come back as ApiResult values. Creating an alert first
 * reloads the list through getAlerts and enforces the per-user limit before posting.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.local.SessionDao
import com.garderex.userapp.data.remote.api.AutoTradeApi
import com.garderex.userapp.data.remote.dto.CreateGoldAlertRequest
import com.garderex.userapp.domain.model.AlertDirection
import com.garderex.userapp.domain.model.GoldAlert
import com.garderex.userapp.domain.repository.AutoTradeRepository
import kotlinx.coroutines.withContext

class AutoTradeRepositoryImpl(
    val api: AutoTradeApi,
    private val sessionDao: SessionDao,
    private val dispatchers: DispatcherProvider
) : AutoTradeRepository {

    companion object {
        /**
         * Per-user cap checked by createAlert; with 20 alerts already listed, a 21st request
         * returns error 400 and never reaches the API.
         */
        const val MAX_ALERTS = 20
    }

    override suspend fun getAlerts(): ApiResult<List<GoldAlert>> = withContext(dispatchers.io) {
        // A missing session ends the call with a 401 error before any network request.
        val session = sessionDao.getSession() ?: return@withContext ApiResult.Error(401, "未登录，无法查询金价预警")
        val userId = session.userId

        safeApiCall {
            // Alerts whose price is missing or cannot be parsed are skipped
            api.getAlerts(userId = userId).mapNotNull { dto ->
                val priceMoney = dto.price?.let { runCatching { Money.ofYuan(it) }.getOrNull() } ?: return@mapNotNull null
                // A null status counts as 0, so only a non-zero status marks the alert triggered;
                // type is the direction createAlert sends: 0 is BELOW, null or any other is ABOVE.
                GoldAlert(
                    id = dto.id,
                    metalCode = dto.metalType,
                    targetPrice = priceMoney,
                    direction = if (dto.type == 0) AlertDirection.BELOW else AlertDirection.ABOVE,
                    createdAtMs = 0L,
                    triggered = (dto.status ?: 0) != 0,
                    createdAtText = dto.createTime ?: "",
                )
            }
        }
    }

    override suspend fun createAlert(
        metalCode: Int,
        targetPrice: Long,
        direction: AlertDirection
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        val session = sessionDao.getSession() ?: return@withContext ApiResult.Error(401, "未登录，无法设置金价预警")
        val userId = session.userId

        // Check 20 limit by fetching current list first
        when (val current = getAlerts()) {
            is ApiResult.Success -> {
                if (current.data.size >= MAX_ALERTS) {
                    return@withContext ApiResult.Error(400, "最多设置 20 条价格预警")
                }
            }
            is ApiResult.Error -> return@withContext current
            is ApiResult.NetworkError -> return@withContext current
            is ApiResult.Exception -> return@withContext current
        }

        safeApiCall {
            api.createAlert(
                CreateGoldAlertRequest(
                    userId = userId,
                    type = if (direction == AlertDirection.ABOVE) 1 else 0,
                    metalType = metalCode,
                    price = Money(targetPrice).formatYuan()
                )
            )
        }
    }

    /**
     * No session lookup here; the delete goes by alert id alone.
     */
    override suspend fun cancelAlert(id: Long): ApiResult<Unit> = withContext(dispatchers.io) {
        safeApiCall {
            api.deleteAlert(id = id)
        }
    }
}
