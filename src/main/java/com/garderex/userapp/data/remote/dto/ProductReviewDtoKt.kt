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
    uid = uid,
    nickname = nickname.ifBlank { "匿名用户" },
    avatar = avatar,
    score = score.coerceIn(1, 5),
    comment = comment,
    pics = pics,
    sku = sku,
    createTime = createTime.orEmpty(),
    merchantReplyContent = merchantReplyContent,
)
