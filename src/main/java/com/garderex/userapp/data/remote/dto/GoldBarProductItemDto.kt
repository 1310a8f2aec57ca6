/*
 * Holds one gold bar product decoded from JSON, with defaults so that absent fields still decode.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The image can arrive as imageUrl, image_url or mainImage, so each one gets its own nullable
 * field.
 */
@Serializable
data class GoldBarProductItemDto(
    val id: Long = 0,
    val name: String = "",
    val weight: String? = null,
    val price: Long? = null,
    val stock: Int = 0,
    val imageUrl: String? = null,
    @SerialName("image_url") val imageUrlSnake: String? = null,
    val mainImage: String? = null,
)
