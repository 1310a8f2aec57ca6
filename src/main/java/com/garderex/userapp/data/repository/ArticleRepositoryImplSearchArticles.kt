/*
 * Searches articles one page at a time with a nullable keyword and maps each result to a domain
 * article.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.Article

internal suspend fun ArticleRepositoryImpl.searchArticles(page: Int, limit: Int, keyword: String): List<Article> =
    api.searchArticles(page, limit, keyword).map { it.toDomain() }
