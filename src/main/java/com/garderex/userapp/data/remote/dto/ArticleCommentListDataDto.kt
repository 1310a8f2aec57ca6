/*
 * Serializable page of article comments; missing fields decode to an empty list and zero.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ArticleCommentListDataDto(
    val list: List<ArticleCommentDto> = emptyList(),
    val total: Long = 0,
)
