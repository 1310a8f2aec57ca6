/*
 * Coil network cache strategy that always serves a stored response and writes to disk only for
 * successful or revalidated responses.
 */
package com.garderex.userapp.core.image

import coil3.network.CacheStrategy
import coil3.network.NetworkRequest
import coil3.network.NetworkResponse
import coil3.request.Options

internal object SuccessfulUrlCacheStrategy : CacheStrategy {
    /**
     * Returns the cached response as it is, so a stored entry is used with no freshness check
     * against its headers.
     */
    override suspend fun read(
        cacheResponse: NetworkResponse,
        networkRequest: NetworkRequest,
        options: Options,
    ): CacheStrategy.ReadResult = CacheStrategy.ReadResult(cacheResponse)

    override suspend fun write(
        cacheResponse: NetworkResponse?,
        networkRequest: NetworkRequest,
        networkResponse: NetworkResponse,
        options: Options,
    ): CacheStrategy.WriteResult {
        return when {
            networkResponse.code in 200..299 -> CacheStrategy.WriteResult(networkResponse)
            // A 304 with a stored entry defers to Coil's default strategy to update that entry; a
            // 304 without one, or any other non-2xx code, writes nothing.
            networkResponse.code == 304 && cacheResponse != null -> {
                CacheStrategy.DEFAULT.write(cacheResponse, networkRequest, networkResponse, options)
            }
            else -> CacheStrategy.WriteResult.DISABLED
        }
    }
}
