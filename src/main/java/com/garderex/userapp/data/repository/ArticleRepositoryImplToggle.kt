/*
 * Forwards a toggle of the given type to the API, with a nullable bookId and followedId.
 */
package com.garderex.userapp.data.repository

internal suspend fun ArticleRepositoryImpl.toggle(
    type: Int, bookId: Long?, followedId: Long?
) {
    api.toggle(type, bookId, followedId)
}
