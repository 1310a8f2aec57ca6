/*
 * Holds one article's text, images, author, publish time, and its like, collect, comment and
 * follow state; videoUrl defaults to null and isVideo to false, so callers may omit both.
 */
package com.garderex.userapp.domain.model

data class ArticleDetail(
    val id: Long,
    val title: String,
    val content: String,
    val images: List<String>,
    val userId: Long,
    val userName: String,
    val userAvatar: String,
    val publishTime: String,
    val likeCount: Long,
    val liked: Boolean,
    val collectCount: Long,
    val collected: Boolean,
    val commentCount: Long,
    val followed: Boolean,
    val videoUrl: String? = null,
    val isVideo: Boolean = false
)
