/*
 * Holds a live anchor application as a kotlinx.serialization request body, mapping camelCase
 * properties to snake_case JSON keys; phone keeps its property name as its key.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is a non-null String with no default, so callers must supply all nine values.
 */
@Serializable
data class LiveAnchorApplicationRequestDto(
    @SerialName("real_name") val realName: String,
    val phone: String,
    @SerialName("id_card") val idCard: String,
    @SerialName("id_card_front") val idCardFront: String,
    @SerialName("id_card_back") val idCardBack: String,
    @SerialName("apply_reason") val applyReason: String,
    @SerialName("bank_card_number") val bankCardNumber: String,
    @SerialName("bank_card_holder") val bankCardHolder: String,
    @SerialName("bank_name") val bankName: String,
)
