/*
 * Derives a cache key string from an optional user id.
 */
package com.garderex.userapp.data.remote

internal data class GoldQuoteIdentity(val userId: Long?) {
    /**
     * A null id gives "guest", and id 42 gives "user:42".
     */
    val cacheIdentity: String
        get() = userId?.let { "user:$it" } ?: "guest"
}
