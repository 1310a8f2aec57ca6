package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

// ==================== 文章/动态 ====================

@Serializable
data class ArticleDto(
    val id: Long = 0,
    val title: String = "",
    val coverImage: String = "",
    val userName: String = "",
    val usePicture: String = "",
    val likeCount: Long = 0,
    val likeMark: Boolean = false,
    val type: Int = 1,
    val userId: Long = 0,
    val status: Int = 2,
    val createTime: String? = null,
)
