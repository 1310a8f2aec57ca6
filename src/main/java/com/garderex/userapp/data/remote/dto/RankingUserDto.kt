/*
 * Describes one ranked user as a serializable record whose every field is a nullable string
 * decoded through FlexibleStringOrNullSerializer.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * A key missing from the payload leaves its field null instead of failing decoding, so callers
 * must handle null values.
 */
@Serializable
data class RankingUserDto(
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val uid: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val nickname: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val avatar: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val level: String? = null,
    // 兼容不同类型
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val experience: String? = null
)
