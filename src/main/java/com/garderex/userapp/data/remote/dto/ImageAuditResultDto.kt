/*
 * Serializable audit result where a missing scene or status decodes as an empty string.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ImageAuditResultDto(
    val scene: String = "",
    val status: String = ""
)
