/*
 * Converts remote DTOs into domain models through one extension function per type, replacing
 * nullable fields with empty strings, zero or false. For articles, isVideo is true only when type
 * equals 2, so the DTO default of 1 maps to false.
 */
@file:JvmName("ArticleDtoKt")

package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.Article
import com.garderex.userapp.domain.model.FollowUser
import com.garderex.userapp.domain.model.VideoArticle

// DTO -> Domain

fun ArticleDto.toDomain(): Article = Article(
    id = id, title = title, coverImage = coverImage,
    authorName = userName, authorAvatar = usePicture,
    likeCount = likeCount, liked = likeMark,
    isVideo = type == 2, userId = userId, status = status,
    createTime = createTime
)

/**
 * Content falls back to title when null or blank, so content "  " with title "Hi" yields "Hi".
 */
fun VideoArticleDto.toDomain(): VideoArticle = VideoArticle(
    id = id,
    videoUrl = videoUrl.orEmpty(),
    coverImage = coverImage.orEmpty(),
    userId = userId,
    userName = userName.orEmpty(),
    userAvatar = usePicture.orEmpty(),
    content = content?.takeIf { it.isNotBlank() } ?: title.orEmpty(),
    likeCount = likeCount ?: 0L,
    liked = likeMark ?: false,
    collectCount = collectCount ?: 0L,
    collected = collectMark ?: false,
    commentCount = commentCount ?: 0L
)

/**
 * Mark prefers a non-blank mark, then signature, then an empty string.
 */
fun FollowUserDto.toDomain(): FollowUser = FollowUser(
    userId = userId, userName = userName,
    avatarUrl = usePicture, followed = followMark,
    signature = mark?.takeIf { it.isNotBlank() } ?: signature.orEmpty()
)
