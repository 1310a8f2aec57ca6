/*
 * Describes a merchant store's profile, with optional statistics, as decoded by
 * kotlinx.serialization.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys still decode, and a missing id becomes 0.
 */
@Serializable
data class MerchantStoreInfoDto(
    val id: Long = 0L,
    val merchantName: String? = null,
    val merchantLogo: String? = null,
    val merchantDescribe: String? = null,
    val merchantPhone: String? = null,
    val userId: Long? = null,
    val statistics: MerchantStoreStatisticsDto? = null
)
