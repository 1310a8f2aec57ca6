/*
 * Builds Coil image requests for remote URLs with a versioned disk cache key and every cache
 * enabled, plus a Ktor fetcher factory that uses SuccessfulUrlCacheStrategy.
 * UrlImageCacheInterceptor uses the same key function, so requests built here and requests it
 * rewrites share disk entries.
 */
package com.garderex.userapp.core.image

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import coil3.network.NetworkFetcher
import coil3.network.ktor3.KtorNetworkFetcherFactory
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout

/**
 * Marks keys built here; the interceptor only acts on keys that start with it.
 */
const val URL_IMAGE_CACHE_PREFIX = "public-image-v1:"

fun urlImageCacheKey(url: String): String = "$URL_IMAGE_CACHE_PREFIX$url"

fun cachedUrlImageRequest(context: Context, url: String?): ImageRequest {
    // A null or blank URL becomes null data and gets no cache key or policies.
    val normalized = url?.takeIf { it.isNotBlank() }
    return ImageRequest.Builder(context)
        .data(normalized)
        .also { builder ->
            if (normalized?.startsWith("https://") == true || normalized?.startsWith("http://") == true) {
                builder
                    .diskCacheKey(urlImageCacheKey(normalized))
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .networkCachePolicy(CachePolicy.ENABLED)
            }
        }
        .build()
}

@Composable
fun rememberCachedUrlImage(url: String?): ImageRequest {
    val context = LocalContext.current
    // The request is rebuilt only when context or url changes, so recomposition reuses it.
    return remember(context, url) { cachedUrlImageRequest(context, url) }
}

fun cachedImageNetworkFetcher(
    httpClient: () -> HttpClient = {
        HttpClient {
            // Connect limit is 10 s, socket idle limit 15 s, and the whole request 30 s.
            install(HttpTimeout) {
                connectTimeoutMillis = 10_000
                socketTimeoutMillis = 15_000
                requestTimeoutMillis = 30_000
            }
        }
    },
): NetworkFetcher.Factory = KtorNetworkFetcherFactory(
    httpClient = httpClient,
    cacheStrategy = { SuccessfulUrlCacheStrategy },
)
