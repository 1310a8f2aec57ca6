/*
 * Staleness checks and relative age labels for cached values; cacheFreshness combines
 * relativeTimeLabel and isStale over the same two timestamps, and all the math uses millisecond
 * differences with integer division.
 */
@file:JvmName("CacheFreshnessKt")

package com.garderex.userapp.core.util

/** Default TTL beyond which a cached value is considered stale (30 minutes). */
const val DEFAULT_STALE_THRESHOLD_MS: Long = 30 * 60 * 1_000L

private const val ONE_MINUTE_MS = 60_000L

private const val ONE_HOUR_MS = 60 * 60 * 1_000L

private const val ONE_DAY_MS = 24 * 60 * 60 * 1_000L

/** Product cache TTL (24 hours). */
const val PRODUCT_CACHE_TTL_MS: Long = 24 * 60 * 60 * 1_000L

/**
 * Staleness uses a strict comparison, so an entry exactly thresholdMs old still counts as fresh.
 */
fun cacheFreshness(lastSyncedAtMs: Long, nowMs: Long, thresholdMs: Long = DEFAULT_STALE_THRESHOLD_MS): CacheFreshness =
    CacheFreshness(
        label = relativeTimeLabel(lastSyncedAtMs, nowMs),
        isStale = isStale(lastSyncedAtMs, nowMs, thresholdMs),
    )

/** True when a cached value is older than [thresholdMs] relative to [nowMs]. */
fun isStale(lastSyncedAtMs: Long, nowMs: Long, thresholdMs: Long = DEFAULT_STALE_THRESHOLD_MS): Boolean =
    nowMs - lastSyncedAtMs > thresholdMs

/** True when a product cache entry is older than [PRODUCT_CACHE_TTL_MS]. */
fun isProductCacheStale(cachedAtMs: Long, nowMs: Long): Boolean =
    nowMs - cachedAtMs > PRODUCT_CACHE_TTL_MS

/** Coarse relative label ("刚刚" / "N 分钟前" / "N 小时前" / "N 天前") for the gap between two instants. */
fun relativeTimeLabel(lastSyncedAtMs: Long, nowMs: Long): String {
    // A negative delta, such as a sync time later than nowMs, falls into the first branch.
    val deltaMs = nowMs - lastSyncedAtMs
    return when {
        deltaMs < ONE_MINUTE_MS -> "刚刚"
        deltaMs < ONE_HOUR_MS -> "${deltaMs / ONE_MINUTE_MS} 分钟前"
        // Division truncates, so a 90-minute gap of 5,400,000 ms divides to 1 hour.
        deltaMs < ONE_DAY_MS -> "${deltaMs / ONE_HOUR_MS} 小时前"
        else -> "${deltaMs / ONE_DAY_MS} 天前"
    }
}
