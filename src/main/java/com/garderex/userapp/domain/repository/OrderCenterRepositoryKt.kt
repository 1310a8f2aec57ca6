/*
 * Converts a list-shaped ApiResult into a paged one for the repository defaults. Success keeps its
 * items plus the requested page and limit. Every failure variant passes through unchanged.
 */
@file:JvmName("OrderCenterRepositoryKt")

package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult

// A full page (size >= limit) is taken to mean more items may follow.
internal fun <T> ApiResult<List<T>>.toPageResult(page: Int, limit: Int): ApiResult<PageResult<T>> {
    // With limit 20, 20 items give hasMore true and 19 give false. A final page of exactly 20
    // still reports true, so the next request may come back empty.
    return when (this) {
        is ApiResult.Success -> ApiResult.Success(
            PageResult(
                data,
                page,
                limit,
                data.size >= limit
            )
        )

        is ApiResult.Error -> this
        is ApiResult.NetworkError -> this
        is ApiResult.Exception -> this
    }
}
