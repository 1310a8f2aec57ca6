/*
 * Carries store statistics decoded from JSON; absent counts become zero and a missing rating
 * becomes null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MerchantStoreStatisticsDto(
    val sales: Long = 0L,
    val rating: String? = null,
    val fans: Long = 0L,
    val notes: Long = 0L
)
