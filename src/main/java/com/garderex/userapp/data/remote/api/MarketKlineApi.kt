/*
 * Fetches one kline series for a metal and period given as plain strings; @Throws exposes both
 * exceptions to Java callers.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.data.remote.dto.MarketKlineSeries

interface MarketKlineApi {
    @kotlin.jvm.Throws(ApiBusinessException::class, SessionExpiredException::class)
    suspend fun get(metal: String, period: String): MarketKlineSeries
}
