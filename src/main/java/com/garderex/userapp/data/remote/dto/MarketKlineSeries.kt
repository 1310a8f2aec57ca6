/*
 * Holds one serializable series of kline bars for a rawKey and period, with an optional 24-hour
 * summary.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input that omits summary24h or historyBasis, because both have default values.
 */
@Serializable
data class MarketKlineSeries(
    val rawKey: String,
    val period: String,
    val basis: String,
    val timezone: String,
    val bars: List<MarketKlineBar>,
    val summary24h: Market24hSummary? = null,
    val historyBasis: String = "",
)
