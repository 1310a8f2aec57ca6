/*
 * Extension functions turn article and comment transfer objects into domain models, filling
 * defaults where comment fields are nullable.
 */
@file:JvmName("ArticleDetailDtoKt")

package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.ArticleComment
import com.garderex.userapp.domain.model.ArticleDetail

/**
 * Copies fields one to one, except that usePicture feeds userPicture and isVideo is true only when
 * type equals 2.
 */
fun ArticleDetailDto.toDomain(): ArticleDetail {
    return ArticleDetail(
        id = id,
        title = title,
        content = content,
        images = imageUrlList,
        userId = userId,
        userName = userName,
        userAvatar = usePicture,
        publishTime = publishTime,
        likeCount = likeCount,
        liked = likeMark,
        collectCount = collectCount,
        collected = collectMark,
        commentCount = commentCount,
        followed = followMark,
        videoUrl = videoUrl,
        isVideo = type == 2,
    )
}

/**
 * Null likeMark and authorMark become false and a null replyCount becomes zero; replies are mapped
 * recursively, and a null replyList yields an empty list.
 */
fun ArticleCommentDto.toDomain(): ArticleComment {
    return ArticleComment(
        id = id,
        userId = userId,
        userName = userName,
        userAvatar = usePicture.orEmpty(),
        content = content,
        createTime = createTime,
        likeCount = likeCount,
        liked = likeMark ?: false,
        authorMark = authorMark ?: false,
        replyCount = replyCount ?: 0,
        replyList = replyList?.map { it.toDomain() }.orEmpty(),
        replyName = replyName,
    )
}
