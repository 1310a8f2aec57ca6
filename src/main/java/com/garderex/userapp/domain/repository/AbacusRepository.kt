/*
 * Declares the abacus record operations; a default method turns the plain list fetch into a page
 * result and passes every failure variant through unchanged.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.domain.model.AbacusPrice
import com.garderex.userapp.domain.model.AbacusRecord

interface AbacusRepository {
    suspend fun getList(page: Int, limit: Int, status: Boolean?, userId: Long): ApiResult<List<AbacusRecord>>
    /**
     * The page flag is a size guess: with limit 10, exactly 10 records signals another page even
     * when none remain, while 9 ends paging; failures are returned as is.
     */
    suspend fun getListPage(page: Int, limit: Int, status: Boolean?, userId: Long): ApiResult<PageResult<AbacusRecord>> =
        when (val result = getList(page, limit, status, userId)) {
            is ApiResult.Success -> ApiResult.Success(
                PageResult(
                    result.data,
                    page,
                    limit,
                    // a full page means more records may follow
                    result.data.size >= limit
                )
            )
            is ApiResult.Error -> result
            is ApiResult.NetworkError -> result
            is ApiResult.Exception -> result
        }
    suspend fun getCurrentPrice(): ApiResult<AbacusPrice>
    suspend fun addRecord(purchasePrice: String, weight: String): ApiResult<Unit>
    suspend fun deleteRecord(id: Long): ApiResult<Unit>
    suspend fun sellRecord(id: Long, sellPrice: String): ApiResult<Unit>
}
