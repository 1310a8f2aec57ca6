/*
 * Fetches a page of a book's comments as domain objects, discarding the server's total count.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.ArticleComment

internal suspend fun ArticleRepositoryImpl.getComments(bookId: Long, page: Int, limit: Int): List<ArticleComment> =
    api.getComments(bookId, page, limit).list.map { it.toDomain() }
