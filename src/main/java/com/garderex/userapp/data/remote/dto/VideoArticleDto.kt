/*
 * Holds one video post decoded with kotlinx.serialization: its media, author, text, and like,
 * collect and comment figures.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an absent key decodes as 0 for id and userId and as null for
 * the rest.
 */
@Serializable
data class VideoArticleDto(
    val id: Long = 0,
    val videoUrl: String? = null,
    val coverImage: String? = null,
    val userId: Long = 0,
    val userName: String? = null,
    val usePicture: String? = null,
    val content: String? = null,
    val title: String? = null,
    val likeCount: Long? = null,
    val likeMark: Boolean? = null,
    val collectCount: Long? = null,
    val collectMark: Boolean? = null,
    val commentCount: Long? = null,
)
