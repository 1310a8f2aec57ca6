/*
 * Serializable payment projection whose fields all default to null when absent from the decoded
 * JSON.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * configVersion stays a raw JsonElement, so any JSON shape decodes without a fixed type.
 */
@Serializable
data class YikePaymentProjectionDto(
    val configVersion: JsonElement? = null,
    val paymentCode: String? = null,
    val paymentGroupCode: String? = null,
    val scenes: List<YikePaymentSceneDto>? = null,
)
