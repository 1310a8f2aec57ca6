/*
 * Immutable value bundling comment id, user id, oneLevelId and userName, compared by all four.
 */
package com.garderex.userapp.feature.article

data class ArticleReplyTarget(
    val commentId: Long,
    val userId: Long,
    val oneLevelId: Long,
    val userName: String,
)
