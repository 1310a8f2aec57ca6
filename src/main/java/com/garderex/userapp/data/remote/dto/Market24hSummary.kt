/*
 * Holds one 24-hour market window, with prices kept as strings and window bounds and update time
 * as longs.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization maps each property to a field of the same name, and all fields are
 * required.
 */
@Serializable
data class Market24hSummary(
    val rawKey: String,
    val basis: String,
    val windowStart: Long,
    val windowEnd: Long,
    val open: String,
    val high: String,
    val low: String,
    val close: String,
    val updatedAt: Long
)
