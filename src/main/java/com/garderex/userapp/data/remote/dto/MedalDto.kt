/*
 * Describes a medal record decoded from JSON with kotlinx.serialization; every property has a
 * default, so absent keys still decode.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Key is written as "id" but read from either "id" or "key", via JsonNames.
 */
@Serializable
data class MedalDto(
    @SerialName("id")
    @JsonNames("key")
    val key: Int = 0,
    val title: String = "",
    val content: String = "",
    val effect: String? = null,
    val icon: String = "",
    val iconFail: String? = null,
    val medalStatus: Boolean = false
)
