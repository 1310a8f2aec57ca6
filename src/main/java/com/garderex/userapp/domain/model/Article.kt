/*
 * Article data with author details, cover image, like count and like state, and a video flag;
 * status defaults to 2.
 */
package com.garderex.userapp.domain.model

data class Article(
    val id: Long,
    val title: String,
    val coverImage: String,
    val authorName: String,
    val authorAvatar: String,
    val likeCount: Long,
    val liked: Boolean,
    val isVideo: Boolean,
    val userId: Long,
    val status: Int = 2,
    val createTime: String? = null,
)
