/*
 * One market price bar, with open, high, low and close held as strings.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The kotlinx plugin generates a serializer keyed by these property names.
 */
@Serializable
data class MarketKlineBar(
    val rawKey: String,
    val period: String,
    val time: Long,
    val open: String,
    val high: String,
    val low: String,
    val close: String,
    val updatedAt: Long,
)
