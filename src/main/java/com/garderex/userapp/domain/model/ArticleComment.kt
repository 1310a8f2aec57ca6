/*
 * Article comment with author and like state; replies nest as the same type, and replyName may be
 * null.
 */
package com.garderex.userapp.domain.model

data class ArticleComment(
    val id: Long,
    val userId: Long,
    val userName: String,
    val userAvatar: String,
    val content: String,
    val createTime: String,
    val likeCount: Long,
    val liked: Boolean,
    val authorMark: Boolean,
    val replyCount: Int,
    val replyList: List<ArticleComment>,
    val replyName: String?,
)
