/*
 * Posts a reply to a comment by passing the book, parent, reply-user and level ids to the API's
 * addComment call.
 */
package com.garderex.userapp.data.repository

internal suspend fun ArticleRepositoryImpl.replyToComment(bookId: Long, content: String, parentId: Long, replyUserId: Long, oneLevelId: Long) {
    api.addComment(bookId, content, parentId, replyUserId, oneLevelId)
}
