package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class IndexDataDto(
    val banner: List<BannerDto> = emptyList(),
)
