/*
 * Serializable body for adding a comment to a book id. The three reply ids default to null.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class ArticleCommentAddRequest(
    val bookId: Long,
    val content: String,
    val parentId: Long? = null,
    val replyId: Long? = null,
    val oneLevelId: Long? = null,
)
