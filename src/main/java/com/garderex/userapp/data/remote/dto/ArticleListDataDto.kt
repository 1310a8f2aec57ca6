package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/** 文章列表 data */
@Serializable
data class ArticleListDataDto(
    val list: List<ArticleDto> = emptyList(),
    val total: Int = 0,
)
