/*
 * Holds a decoded VIP ranking; fields missing from the input fall back to null, zero or false.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CurrentVIPRankingDto(
    val rank: Int? = null,
    val experience: Long = 0,
    val topTenExperience: Long? = null,
    val distanceToTopTen: Long? = null,
    val eligible: Boolean = false
)
