/*
 * Serializable config payload; every field has a default, so absent JSON keys decode to null or an
 * empty metalConfigs list.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MiniConfigDto(
    val isOpen: Boolean? = null,
    val mailerName: String? = null,
    val mailerPhone: String? = null,
    val mailingAddress: String? = null,
    val metalConfigs: List<MetalConfigDto> = emptyList(),
)
