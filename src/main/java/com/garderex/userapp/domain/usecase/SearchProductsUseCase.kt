/*
 * Trims the search text and checks that its length is between 1 and 50; if it fails, it returns a
 * local validation error with code -1. Otherwise it asks the repository for the requested page of
 * products, filtered by keyword and optional category.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.repository.ProductRepository

/**
 * 搜索商品：去除首尾空白后校验关键词长度，再按固定页大小分页查询。
 */
class SearchProductsUseCase(
    private val repository: ProductRepository
) : UseCaseWithParam<SearchProductsUseCase.Params, ApiResult<PageResult<Product>>> {
    data class Params(
        val query: String,
        val page: Int = 1,
        val categoryId: Long? = null
    )

    override suspend fun invoke(param: Params): ApiResult<PageResult<Product>> {
        val q = param.query.trim()
        /**
         * Length is measured after trimming, so a query of only spaces becomes empty and fails,
         * while "  tea  " counts as 3 characters.
         */
        if (q.length !in MIN_QUERY_LEN..MAX_QUERY_LEN) {
            return ApiResult.Error(
                code = VALIDATION_ERROR_CODE,
                message = "请输入 $MIN_QUERY_LEN 到 $MAX_QUERY_LEN 个字符的搜索词"
            )
        }
        /**
         * The limit is always the fixed page size of 8; page and category are passed through as
         * given.
         */
        return repository.getProducts(
            categoryId = param.categoryId,
            page = param.page,
            keyword = q,
            pageSize = SEARCH_PAGE_SIZE
        )
    }

    companion object {
        const val VALIDATION_ERROR_CODE = -1
        const val MIN_QUERY_LEN = 1
        const val MAX_QUERY_LEN = 50
        const val SEARCH_PAGE_SIZE = 8
        const val MAX_PAGE_SIZE = 50
    }
}
