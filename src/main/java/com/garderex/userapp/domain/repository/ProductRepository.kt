/*
 * Declares suspending product catalog queries. It covers categories, filtered paged product lists
 * wrapped in PageResult, a detail lookup with an optional type, reviews and search keywords, and
 * every result is carried in ApiResult.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.model.ProductCategoryInfo
import com.garderex.userapp.domain.model.ProductReview

interface ProductRepository {
    suspend fun getCategories(): ApiResult<List<ProductCategoryInfo>>
    /**
     * Page and pageSize default to 1 and 20, so a call with only categoryId asks for the first
     * page of twenty products.
     */
    suspend fun getProducts(
        categoryId: Long?,
        page: Int = 1,
        keyword: String? = null,
        pageSize: Int = 20,
    ): ApiResult<PageResult<Product>>
    suspend fun getProductDetail(id: Long, type: String? = null): ApiResult<Product>
    suspend fun getProductReviews(
        productId: Long,
        type: Int = 0,
        page: Int = 1,
        pageSize: Int = 20,
    ): ApiResult<PageResult<ProductReview>> {
        // This default makes no request and returns code 501 unless an implementation overrides
        // it.
        return ApiResult.Error(501, "当前仓库未实现商品评价列表")
    }
    suspend fun getSearchKeywords(): ApiResult<List<String>>
}
