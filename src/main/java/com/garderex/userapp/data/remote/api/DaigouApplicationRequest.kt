/*
 * Serializable request body whose role type defaults to 1 and image list to empty.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class DaigouApplicationRequest(
    val roleType: Int = 1,
    val applyReason: String,
    val auditImages: List<String> = emptyList(),
)
