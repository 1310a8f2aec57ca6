package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Config wrapper for the home carousel images.
 */
@Serializable
data class HomeCarouselConfigDto(
    val carouselImages: List<HomeCarouselDto> = emptyList()
)
