/*
 * Converts a review DTO into the domain ProductReview, normalizing loose values.
 */
@file:JvmName("ProductReviewDtoKt")

package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.ProductReview

/**
 * Score 0 becomes 1 and 9 becomes 5; a blank nickname and a null createTime get defaults.
 */
fun ProductReviewDto.toDomain(): ProductReview = ProductReview(
    id = id,
    userId = uid,
    userName = nickname.ifBlank { "匿名用户" },
    avatarUrl = avatar,
    score = score.coerceIn(1, 5),
    content = comment,
    images = pics,
    sku = sku,
    createdAt = createTime.orEmpty(),
    merchantReply = merchantReplyContent,
)
