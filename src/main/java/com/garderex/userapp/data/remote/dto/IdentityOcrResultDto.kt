/*
 * Serializable result whose name and idNo default to null, so absent keys decode without error.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class IdentityOcrResultDto(
    val name: String? = null,
    val idNo: String? = null
)
