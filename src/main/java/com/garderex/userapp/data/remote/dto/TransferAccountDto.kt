/*
 * Holds one transfer account record decoded with kotlinx.serialization; every field has a default,
 * so keys absent from the payload still decode.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * id and sort are decoded through FlexibleStringOrNullSerializer into nullable strings, and a
 * missing goldBarMallType becomes an empty list rather than null.
 */
@Serializable
data class TransferAccountDto(
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val id: String? = null,
    val account: String? = null,
    val cardNumber: String? = null,
    val username: String? = null,
    val bankName: String? = null,
    val code: String? = null,
    val isShow: Boolean? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val sort: String? = null,
    val goldBarMallType: List<String> = emptyList(),
)
