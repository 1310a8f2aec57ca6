/*
 * Serializable category record; a missing id decodes as 0 and a missing name as null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CustomFactoryCategoryDto(
    val id: Long = 0,
    val name: String? = null
)
