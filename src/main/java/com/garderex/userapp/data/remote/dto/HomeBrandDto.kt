/*
 * Decodes one brand entry from JSON into nullable or defaulted fields, so missing keys never fail
 * decoding. Merchant id, logo URL and follower count each appear twice, under camelCase and
 * snake_case keys, so either spelling fills a property; callers pick between the pair.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleLongOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a payload carries both spellings, each value lands in its own property; neither overrides
 * the other.
 */
@Serializable
data class HomeBrandDto(
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val id: Long? = null,
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val merchantId: Long? = null,
    @SerialName("merchant_id")
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val merchantIdSnake: Long? = null,
    val name: String = "",
    val logoUrl: String? = null,
    @SerialName("logo_url")
    val logoUrlSnake: String? = null,
    val tagline: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val rating: String? = null,
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val followerCount: Long? = null,
    @SerialName("follower_count")
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val followerCountSnake: Long? = null,
    val sort: Int = 0,
)
