package com.garderex.userapp.data.local

/**
 * One cached product row (see [ProductDao]). Prices are stored in fen.
 */
data class ProductEntity(
    val id: Long,
    val name: String,
    val priceFen: Long,
    val imageUrl: String,
    val description: String,
    /** [com.garderex.userapp.domain.model.ProductPricingMode] wire code. */
    val pricingMode: Long,
    /** Cache key the row was stored under. */
    val category: String,
    /** Write time. */
    val cachedAtMs: Long,
    /** Last access time, used for LRU eviction. */
    val lastAccessedAtMs: Long,
)
