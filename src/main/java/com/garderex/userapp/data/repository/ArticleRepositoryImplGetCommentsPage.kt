/*
 * Fetches a page of a book's comments and pairs the mapped list with the total count.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.ArticleComment

internal suspend fun ArticleRepositoryImpl.getCommentsPage(bookId: Long, page: Int, limit: Int): Pair<List<ArticleComment>, Int> {
    val d = api.getComments(bookId, page, limit)
    // Unlike getComments, this keeps the total, converted with toInt.
    return d.list.map { it.toDomain() } to d.total.toInt()
}
