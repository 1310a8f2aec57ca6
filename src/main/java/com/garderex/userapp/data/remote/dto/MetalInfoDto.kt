/*
 * Holds a metal's integer type code and weight for kotlinx serialization.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MetalInfoDto(
    val type: Int,
    val weight: Double
)
