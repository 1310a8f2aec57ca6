/*
 * Holds one deposit order decoded with kotlinx.serialization; every field is nullable with a null
 * default, so missing keys decode to null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys expressNo, validUntil and createTime fill trackingNo, validUntilMs and
 * createdAtMs.
 */
@Serializable
data class DepositOrderDto(
    val id: Long? = null,
    val orderNo: String? = null,
    val type: String? = null,
    val weight: String? = null,
    val status: String? = null,
    @SerialName("expressNo") val trackingNo: String? = null,
    @SerialName("validUntil") val validUntilMs: Long? = null,
    @SerialName("createTime") val createdAtMs: Long? = null,
)
