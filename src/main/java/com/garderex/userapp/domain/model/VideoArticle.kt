/*
 * Immutable video post bundling its media URLs, author fields and Long interaction counts with
 * liked and collected flags.
 */
package com.garderex.userapp.domain.model

data class VideoArticle(
    val id: Long,
    val videoUrl: String,
    val coverImage: String,
    val userId: Long,
    val userName: String,
    val userAvatar: String,
    val content: String,
    val likeCount: Long,
    val liked: Boolean,
    val collectCount: Long,
    val collected: Boolean,
    val commentCount: Long,
)
