package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 文章详情DTO / Article detail DTO (data/remote/dto)
 */
@Serializable
data class ArticleDetailDto(
    val id: Long = 0L,
    val title: String = "",
    val content: String = "",
    val imageUrlList: List<String> = emptyList(),
    val userId: Long = 0L,
    val userName: String = "",
    val usePicture: String = "",
    val publishTime: String = "",
    val likeCount: Long = 0L,
    val likeMark: Boolean = false,
    val collectCount: Long = 0L,
    val collectMark: Boolean = false,
    val commentCount: Long = 0L,
    val followMark: Boolean = false,
    val videoUrl: String? = null,
    val type: Int = 1
)
