/*
 * Holds one banner entry decoded with kotlinx.serialization, and any key missing from the input
 * falls back to its default instead of failing decoding.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleBooleanOrIntOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * targetId and status decode through custom serializers instead of the built-in String and Int
 * ones, and url defaults to "#".
 */
@Serializable
data class BannerDto(
    val pic: String = "",
    val url: String = "#",
    val linkType: String = "",
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val targetId: String? = null,
    val webTitle: String = "",
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class)
    val status: Int? = null,
)
