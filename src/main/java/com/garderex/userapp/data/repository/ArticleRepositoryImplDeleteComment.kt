/*
 * Deletes a single comment by its own id through the API.
 */
package com.garderex.userapp.data.repository

internal suspend fun ArticleRepositoryImpl.deleteComment(commentId: Long) {
    api.deleteComment(commentId)
}
