/*
 * Coil interceptor that gives http and https image requests a prefixed disk cache key, runs each
 * such load inside requests.withKey for that key, and removes the disk entry when the load fails.
 * Keys come from urlImageCacheKey, so they match the ones cachedUrlImageRequest sets.
 */
package com.garderex.userapp.core.image

import coil3.Uri
import coil3.disk.DiskCache
import coil3.intercept.Interceptor
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.ImageResult
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class UrlImageCacheInterceptor(
    private val diskCache: DiskCache?,
) : Interceptor {
    private val requests = UrlImageRequestLock()

    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val original = chain.request
        val data = original.data
        val url = when (data) {
            is String -> data
            is Uri -> data.toString()
            else -> null
        }
        val request = if (original.diskCacheKey == null && url != null && (
                url.startsWith("https://") || url.startsWith("http://")
                )
        ) {
            original.newBuilder().diskCacheKey(urlImageCacheKey(url)).build()
        } else {
            original
        }
        // Requests whose key lacks the prefix, such as non-URL data or custom keys, go on through
        // the chain unchanged.
        val key = request.diskCacheKey?.takeIf { it.startsWith(URL_IMAGE_CACHE_PREFIX) }
            ?: return chain.proceed()
        return requests.withKey(key) {
            val result = chain.withRequest(request).proceed()
            // The entry is removed only when the caller's disk policy allowed reading or writing,
            // so the next load for this key does not read what is stored.
            if (result is ErrorResult && (original.diskCachePolicy.readEnabled || original.diskCachePolicy.writeEnabled)) {
                try {
                    // NonCancellable lets the removal finish even if the load was cancelled;
                    // Dispatchers.IO keeps disk work off the caller's thread.
                    withContext(NonCancellable + Dispatchers.IO) {
                        diskCache?.remove(key)
                    }
                } catch (_: IOException) {
                    // A cache cleanup failure should not replace the original image error.
                }
            }
            result
        }
    }
}
