/*
 * Deletes an article by id through the API, returning nothing.
 */
package com.garderex.userapp.data.repository

internal suspend fun ArticleRepositoryImpl.deleteArticle(id: Long) {
    api.deleteArticle(id)
}
