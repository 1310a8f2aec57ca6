/*
 * Holds one decoded product review; every field has a default, so a missing key still decodes.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * createTime alone may be null and is read through FlexibleStringOrNullSerializer.
 */
@Serializable
data class ProductReviewDto(
    val id: Long = 0L,
    val uid: Long = 0L,
    val score: Int = 5,
    val comment: String = "",
    val pics: List<String> = emptyList(),
    val merchantReplyContent: String = "",
    val nickname: String = "匿名用户",
    val avatar: String = "",
    @Serializable(with = FlexibleStringOrNullSerializer::class) val createTime: String? = null,
    val sku: String = "",
)
