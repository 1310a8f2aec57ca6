/*
 * Builds a review PageResult, judging hasMore by a positive total or count, otherwise by whether
 * the page came back full.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.data.remote.dto.ProductReviewPageDto
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.ProductReview

fun ProductReviewPageDto.toPageResult(page: Int, pageSize: Int): PageResult<ProductReview> {
    val items = list.map { it.toDomain() }
    // Total wins over count, and zero or negative values are ignored. For example, page 2, size
    // 10, total 25: 20 < 25, so hasMore is true.
    val totalCount = total?.takeIf { it > 0 } ?: count?.takeIf { it > 0 }
    return PageResult(
        items = items,
        page = page,
        pageSize = pageSize,
        hasMore = totalCount?.let { page.toLong() * pageSize < it } ?: (items.size >= pageSize),
        totalCount = totalCount,
    )
}
