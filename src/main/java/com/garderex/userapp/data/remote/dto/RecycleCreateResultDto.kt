/*
 * Serializable result whose orderNo and id default to null when missing from decoded input.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RecycleCreateResultDto(
    val orderNo: String? = null,
    val id: Long? = null
)
