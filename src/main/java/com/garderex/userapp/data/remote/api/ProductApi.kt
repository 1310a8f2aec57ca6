/*
 * Declares suspending calls for the product catalogue: paged product lists, one product's detail,
 * categories, paged reviews for a product and search keywords. Each call returns the transfer
 * objects directly, so callers must run it from a coroutine.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.CategoryDto
import com.garderex.userapp.data.remote.dto.ProductDetailDataDto
import com.garderex.userapp.data.remote.dto.ProductDto
import com.garderex.userapp.data.remote.dto.ProductReviewPageDto
import com.garderex.userapp.data.remote.dto.SearchKeywordDto

interface ProductApi {

    /**
     * keyword defaults to null, so callers may omit it, but categoryId is nullable without a
     * default and must always be passed explicitly.
     */
    suspend fun getProducts(
        categoryId: Long?,
        page: Int,
        limit: Int,
        keyword: String? = null
    ): List<ProductDto>

    suspend fun getProductDetail(
        id: Long,
        type: String? = null
    ): ProductDetailDataDto

    suspend fun getCategories(): List<CategoryDto>

    suspend fun getProductReviews(
        productId: Long,
        type: Int,
        page: Int,
        limit: Int
    ): ProductReviewPageDto

    /**
     * 获取搜索关键词列表
     * @return 搜索关键词列表
     */
    suspend fun getSearchKeywords(): List<SearchKeywordDto>
}
