/*
 * Fetches one page of a user's articles through the repository's API and maps each entry to a
 * domain article.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.Article

internal suspend fun ArticleRepositoryImpl.getUserArticles(
    page: Int, limit: Int, type: Int, userId: Long?, status: Int?
): Pair<List<Article>, Int> {
    val data = api.getUserArticles(page, limit, type, userId, status)
    // The Pair carries the mapped page first and the server's total count second.
    return Pair(data.list.map { it.toDomain() }, data.total)
}
