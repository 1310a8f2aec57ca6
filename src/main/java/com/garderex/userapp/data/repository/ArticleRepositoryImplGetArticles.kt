/*
 * Fetches one page of articles from the API and maps each item to the domain model.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.Article

/**
 * A null sortType is forwarded unchanged to the API.
 */
internal suspend fun ArticleRepositoryImpl.getArticles(page: Int, limit: Int, range: Int, sortType: Int?): List<Article> {
    return api.getArticles(page, limit, range, sortType).map { it.toDomain() }
}
