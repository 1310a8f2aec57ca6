/*
 * Holds the cache's total byte limit and default entry lifetime; the defaults are 64 MiB and 24
 * hours, and non-positive values are rejected.
 */
package com.garderex.userapp.core.storage

data class FileCachePolicy(
    val maxBytes: Long = DEFAULT_MAX_BYTES,
    val defaultTtlMs: Long = DEFAULT_TTL_MS,
) {
    init {
        require(maxBytes > 0) { "maxBytes 必须大于 0" }
        require(defaultTtlMs > 0) { "defaultTtlMs 必须大于 0" }
    }

    companion object {
        const val DEFAULT_MAX_BYTES = 64L * 1024 * 1024
        const val DEFAULT_TTL_MS = 24L * 60 * 60 * 1000
    }
}
