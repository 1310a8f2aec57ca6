/*
 * Carries a list of video articles and a total count, decoded with kotlinx.serialization.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when list or total is absent, yielding an empty list or zero.
 */
@Serializable
data class VideoArticleListDataDto(
    val list: List<VideoArticleDto> = emptyList(),
    val total: Int = 0,
)
