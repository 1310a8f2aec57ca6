/*
 * Models one article comment decoded with kotlinx.serialization; every property has a default, so
 * JSON lacking a field still decodes.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * replyList reuses this type, so replies can nest to any depth.
 */
@Serializable
data class ArticleCommentDto(
    val id: Long = 0L,
    val userId: Long = 0L,
    val userName: String = "",
    val usePicture: String? = null,
    val content: String = "",
    val createTime: String = "",
    val likeCount: Long = 0L,
    val likeMark: Boolean? = null,
    val authorMark: Boolean? = null,
    val replyCount: Int? = null,
    val replyList: List<ArticleCommentDto>? = null,
    val replyName: String? = null,
    val replyMark: Boolean? = null,
    val parentId: Long = 0L,
    val oneLevelId: Long = 0L
)
