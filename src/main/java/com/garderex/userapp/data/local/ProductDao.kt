/*
 * Caches products locally by category key, running generated queries on the IO dispatcher and
 * mapping rows to domain products. Category reads return products ordered by last access, along
 * with the oldest write stamp so callers can judge staleness. Reading one product by id refreshes
 * its access stamp. Batch writes insert rows under the key and then run eviction in the same
 * transaction. Callers supply every timestamp, so recency ordering depends on them passing values
 * from one consistent clock.
 */
package com.garderex.userapp.data.local

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.model.ProductPricingMode
import kotlinx.coroutines.withContext

/**
 * Product cache access, backed by [ProductEntity] rows grouped by a category
 * cache key (see [cacheKey]). Timestamps are passed in by the caller.
 */
class ProductDao(
    private val database: AppDatabase,
    private val dispatchers: DispatcherProvider,
) {

    /**
     * This getter reads database.productQueries on every use rather than holding its own
     * reference.
     */
    private val queries get() = database.productQueries

    /**
     * The cached products for a category, most recently accessed first.
     * `categoryId == null` selects the "all" key.
     * [CachedProducts.oldestCachedAtMs] is the oldest `cachedAtMs` across the
     * category's rows (null when nothing is cached).
     */
    suspend fun getByCategory(categoryId: Long?): CachedProducts = withContext(dispatchers.io) {
        val key = cacheKey(categoryId)
        // Rows are sorted by access time in memory after the fetch, not by the query.
        val rows = queries.selectByCategory(key).executeAsList()
        // Rows written at 100 and 250 give cachedAtMs 100, so the set counts as old as its oldest
        // row. An empty result gives null.
        CachedProducts(
            products = rows.sortedByDescending { it.lastAccessedAtMs }.map(::toDomain),
            oldestCachedAtMs = rows.minOfOrNull { it.cachedAtMs },
        )
    }

    /**
     * One product by id, bumping its last-accessed stamp to [nowMs] when found.
     */
    suspend fun getById(
        id: Long,
        nowMs: Long,
    ): Product? = withContext(dispatchers.io) {
        // An unknown id returns null with no write.
        val entity = queries.selectById(id).executeAsOneOrNull() ?: return@withContext null
        // The touch runs outside any transaction, before the row is mapped.
        queries.touchProduct(nowMs, id)
        toDomain(entity)
    }

    /**
     * Inserts a fetched batch under the category's cache key in one
     * transaction, stamping both timestamps with [nowMs], then runs the LRU
     * eviction.
     */
    suspend fun upsertAll(
        products: List<Product>,
        categoryId: Long?,
        nowMs: Long,
    ) {
        // An empty batch returns before switching dispatchers, so eviction is skipped too.
        if (products.isEmpty()) return
        val category = cacheKey(categoryId)
        withContext(dispatchers.io) {
            // Eviction runs after all inserts inside this transaction, so it sees the new rows.
            queries.transaction {
                products.forEach { product ->
                    queries.insert(
                        id = product.id,
                        name = product.name,
                        priceFen = product.price.fen,
                        imageUrl = product.imageUrl,
                        description = product.description,
                        pricingMode = product.pricingMode.wireValue.toLong(),
                        category = category,
                        cachedAtMs = nowMs,
                        lastAccessedAtMs = nowMs,
                    )
                }
                queries.evictLruProducts()
            }
        }
    }

    /** Cached product-row count. */
    suspend fun count(): Long = withContext(dispatchers.io) {
        queries.countProducts().executeAsOne()
    }

    /**
     * The stored Long wire code is narrowed to Int before decoding.
     */
    private fun toDomain(entity: ProductEntity): Product = Product(
        id = entity.id,
        name = entity.name,
        price = Money.ofFen(entity.priceFen),
        imageUrl = entity.imageUrl,
        description = entity.description,
        pricingMode = ProductPricingMode.fromWire(entity.pricingMode.toInt()),
    )

    /**
     * For example, 7 maps to "cid:7" and null maps to "all".
     */
    companion object {
        /** Cache key used for the null (all) category. */
        const val CACHE_KEY_ALL = "all"

        /**
         * The `category` cache key: `cid:` plus the id, or [CACHE_KEY_ALL]
         * when [categoryId] is null.
         */
        fun cacheKey(categoryId: Long?): String = categoryId?.let { "cid:$it" } ?: CACHE_KEY_ALL
    }
}
