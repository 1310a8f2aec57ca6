package com.garderex.userapp.data.local

import com.garderex.userapp.domain.model.Product

/**
 * Cache read result: products + the **oldest** cached-at time in the returned set.
 */
data class CachedProducts(val products: List<Product>, val oldestCachedAtMs: Long?)
