/*
 * Serializable category record whose name may arrive as cate_name or name, with an optional parent
 * id.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CategoryDto(
    val id: Long = 0,
    @SerialName("cate_name") val cateName: String? = null,
    val name: String? = null,
    val pid: Long? = null,
)
