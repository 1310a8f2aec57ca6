/*
 * Serializable upload result, whose defaults let decoding succeed when url or name is missing.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UploadResultDto(
    val url: String = "",
    val name: String? = null,
)
