package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * One carousel image config.
 */
@Serializable
data class HomeCarouselDto(
    val imageUrl: String = "",
    val jumpUrl: String? = null,
    val sort: Int = 0
)
