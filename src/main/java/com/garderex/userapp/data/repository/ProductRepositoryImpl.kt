/*
 * Builds a review PageResult, judging hasMore by a positive total or count, otherwise by whether
 * the page came back full.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.database.DbLogger
import com.garderex.userapp.core.database.DbResult
import com.garderex.userapp.core.database.NoOpDbLogger
import com.garderex.userapp.core.database.getOrNull
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.core.pagination.paginate
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.core.util.isLastPage
import com.garderex.userapp.data.local.CachedProducts
import com.garderex.userapp.data.local.ProductDao
import com.garderex.userapp.data.remote.api.ProductApi
import com.garderex.userapp.data.remote.dto.ProductReviewPageDto
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.model.ProductCategoryInfo
import com.garderex.userapp.domain.model.ProductReview
import com.garderex.userapp.domain.repository.ProductRepository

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
        total = totalCount,
    )
}

/*
 * Serves product lists, details, categories, search keywords and reviews from the remote API, with
 * every call wrapped in safeApiCall. Product lists fetched without a keyword are written to a
 * local cache keyed by category when the fetch succeeds. When the network fails on page 1, that
 * cache is read back and paged instead. Search results never touch the cache. The clock and logger
 * are constructor parameters, so cache timestamps and DAO failure reporting can be replaced.
 */

/**
 * The now function supplies the timestamp stored with each cache write, and logger receives every
 * caught DAO exception.
 */
class ProductRepositoryImpl(
    private val productApi: ProductApi,
    private val productDao: ProductDao,
    @Suppress("UNUSED_PARAMETER") private val dispatchers: DispatcherProvider,
    private val now: () -> Long = ::currentTimeMillis,
    private val logger: DbLogger = NoOpDbLogger,
) : ProductRepository {

    private companion object {
        /**
         * Used only when a failed result is neither Error nor NetworkError, which surfaces as code
         * -1 with this message.
         */
        const val GENERIC_ERROR = "加载失败，请稍后重试"
    }

    override suspend fun getProducts(
        categoryId: Long?,
        page: Int,
        keyword: String?,
        pageSize: Int,
    ): ApiResult<PageResult<Product>> {
        // A null, empty or whitespace-only keyword such as "  " counts as browsing, so those
        // results are cached and may be served from cache.
        val isSearch = !keyword.isNullOrBlank()
        val result = safeApiCall {
            productApi.getProducts(categoryId, page, pageSize, keyword).map { it.toDomain(categoryId) }
        }
        // Only a successful fetch reaches the cache write; every other outcome goes to the cache
        // fallback, which may still return it unchanged.
        return when (result) {
            is ApiResult.Success -> onFetchSuccess(result.data, categoryId, page, pageSize, isSearch)
            else -> fallbackOrPropagate(result, categoryId, page, pageSize, isSearch)
        }
    }

    override suspend fun getProductDetail(id: Long, type: String?): ApiResult<Product> =
        safeApiCall { productApi.getProductDetail(id, type).toDomain() }

    override suspend fun getCategories(): ApiResult<List<ProductCategoryInfo>> =
        safeApiCall { productApi.getCategories().map { it.toDomain() } }

    override suspend fun getSearchKeywords(): ApiResult<List<String>> =
        safeApiCall {
            // Blank titles are dropped after mapping, so an entry whose title is "" never reaches
            // callers.
            productApi.getSearchKeywords().map { it.title }.filter { it.isNotBlank() }
        }

    override suspend fun getProductReviews(
        productId: Long,
        type: Int,
        page: Int,
        pageSize: Int,
    ): ApiResult<PageResult<ProductReview>> =
        safeApiCall {
            productApi.getProductReviews(productId, type, page, pageSize).toPageResult(page, pageSize)
        }

    /** 非搜索请求成功时写入缓存（搜索结果不入库）；写入失败只记录日志。 */
    private suspend fun onFetchSuccess(
        products: List<Product>,
        categoryId: Long?,
        page: Int,
        pageSize: Int,
        isSearch: Boolean,
    ): ApiResult<PageResult<Product>> {
        if (!isSearch) {
            try {
                // Any Throwable from the write is caught, so a cache failure never turns a
                // successful fetch into an error; the DbResult built here is discarded.
                productDao.upsertAll(products, categoryId, now())
                DbResult.Success(Unit)
            } catch (e: Throwable) {
                logger.logFailure("upsertProducts", e)
                DbResult.Failure(e)
            }
        }
        return ApiResult.Success(
            PageResult(products, page, pageSize, !isLastPage(products.size, pageSize)),
        )
    }

    /**
     * 网络失败兜底（仅首页且非搜索）：从按 category 分 cache 槽位读。缓存为空或读取失败则透传 failure。
     */
    private suspend fun fallbackOrPropagate(
        failure: ApiResult<List<Product>>,
        categoryId: Long?,
        page: Int,
        pageSize: Int,
        isSearch: Boolean,
    ): ApiResult<PageResult<Product>> {
        // Only a first-page browse falls back, so a failed page 2 or any failed search returns the
        // network error rather than cached rows.
        if (isSearch || page != 1) return failure.asPageFailure()
        val cachedResult: DbResult<CachedProducts> = try {
            val products: CachedProducts = productDao.getByCategory(categoryId)
            DbResult.Success(products)
        } catch (e: Throwable) {
            logger.logFailure("selectProductsByCategory", e)
            DbResult.Failure(e)
        }
        // A read exception and an empty cache both produce an empty list, so either case returns
        // the original failure.
        val cached = cachedResult.getOrNull()?.products ?: emptyList()
        return if (cached.isNotEmpty()) {
            // The whole cached list for the category is handed to paginate with page 1 and the
            // caller's pageSize.
            ApiResult.Success(paginate(cached, page, pageSize))
        } else {
            failure.asPageFailure()
        }
    }

    /** failure 是 ApiResult<List<Product>>，需重封为 ApiResult<PageResult<Product>> 暴露其错误。 */
    private fun ApiResult<List<Product>>.asPageFailure(): ApiResult<PageResult<Product>> = when (this) {
        is ApiResult.Error -> this
        is ApiResult.NetworkError -> this
        else -> ApiResult.Error(-1, GENERIC_ERROR)
    }
}
