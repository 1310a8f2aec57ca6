/*
 * Sends a new comment on a book straight to the API; any failure propagates to the caller.
 */
package com.garderex.userapp.data.repository

internal suspend fun ArticleRepositoryImpl.addComment(bookId: Long, content: String) {
    api.addComment(bookId, content)
}
