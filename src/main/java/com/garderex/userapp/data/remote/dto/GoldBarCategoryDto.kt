/*
 * Serializable category record; its defaults let decoding succeed when id or name is absent.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarCategoryDto(
    val id: Long = 0,
    val name: String = ""
)
