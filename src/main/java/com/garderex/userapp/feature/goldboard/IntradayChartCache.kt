/*
 * Keeps the current day's 1-minute bars for each source and metal, at most one bar per five-minute
 * bucket, in memory and optionally in key-value storage. load returns the day's bars. It reads
 * storage only when memory lacks the key, and it replaces a snapshot from another day with an
 * empty one. merge calls load first, folds the filtered incoming bars into buckets, then writes
 * the result to memory and, under conditions, to storage.
 */
package com.garderex.userapp.feature.goldboard

import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.data.remote.dto.MarketKlineBar
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** 按来源与品种缓存当日 1 分钟 K 线，每 5 分钟只保留一根，按 UTC+8 自然日裁剪。 */
@Suppress("TooManyFunctions")
internal class IntradayChartCache(private val storage: KeyValueStorage? = null) {
    /**
     * Once a key is here, load never reads storage for it again.
     */
    private val entries = mutableMapOf<String, Snapshot>()

    fun load(source: String, metal: String, now: Long): List<MarketKlineBar> {
        val key = key(source, metal)
        val day = day(now)
        // A failed read or decode is logged and treated as no snapshot.
        var snapshot: Snapshot? = entries[key] ?: runCatching {
            storage?.getString(key)?.let { appJson.decodeFromString<Snapshot>(it) }
        }.getOrElse { error -> AppLog.e("IntradayChartCache", "读取分时缓存失败", error); null }
        if (snapshot != null && snapshot.day == day) {
            // Only a snapshot freshly read from storage is resampled; the in-memory copy is
            // already sampled.
            if (entries[key] == null) {
                snapshot = snapshot.copy(bars = sample(snapshot.bars, metal, now))
                entries[key] = snapshot
            }
        } else {
            // A missing or stale-day snapshot becomes an empty cached one; the stored value is
            // left as it is.
            snapshot = Snapshot(day, emptyList()).also { entries[key] = it }
        }
        return entries.getValue(key).bars
    }
    fun merge(source: String, metal: String, incoming: List<MarketKlineBar>, now: Long, persist: Boolean = true): List<MarketKlineBar> {
        val previous = load(source, metal, now)
        val buckets = previous.associateBy { bucket(it.time) }.toMutableMap()
        val lastBucket = previous.lastOrNull()?.let { bucket(it.time) }
        for (bar in sample(
            incoming.asSequence()
                .filter { it.rawKey == metal && it.period == "1m" && day(it.time) == day(now) }
                .filter { bucket(it.time) !in buckets || bucket(it.time) == lastBucket }.toList(), metal, now
        )) {
            val key = bucket(bar.time)
            val current = buckets[key]
            // A bar wins if it is later, or if it has the same time and is not older by updatedAt.
            if (current == null || bar.time > current.time || bar.time == current.time && bar.updatedAt >= current.updatedAt) {
                buckets[key] = bar
            }
        }
        val bars = buckets.values.sortedBy { it.time }
        if (bars == previous) return previous
        val snapshot = Snapshot(day(now), bars).also { entries[key(source, metal)] = it }
        // With persist false, storage is written only for the first bars of the day or when a new
        // latest bucket appears.
        if (persist || previous.isEmpty() || lastBucket != bars.lastOrNull()?.let { bucket(it.time) }) runCatching {
            storage?.putString(key(source, metal), appJson.encodeToString(snapshot))
        }.onFailure { AppLog.e("IntradayChartCache", "保存分时缓存失败，继续使用内存缓存", it) }
        return bars
    }

    /**
     * Each bucket keeps its latest bar that passes isValid, with ties broken by updatedAt. Buckets
     * with no valid bar are dropped.
     */
    private fun sample(bars: List<MarketKlineBar>, metal: String, now: Long) =
        bars.asSequence()
            .filter { it.rawKey == metal && it.period == "1m" && day(it.time) == day(now) }
            .groupBy { bucket(it.time) }
            .entries
            .sortedBy { it.key }
            .mapNotNull { (_, sameBucket) ->
                sameBucket.sortedWith(
                    compareByDescending<MarketKlineBar> { it.time }.thenByDescending { it.updatedAt }
                ).firstOrNull(MarketKlineBar::isValid)
            }

    // UTC+8 自然日序号
    private fun day(time: Long) = (time + 28_800_000L) / 86_400_000L
    /**
     * For example, times 600000 and 899999 both map to bucket 2.
     */
    private fun bucket(time: Long) = time / 300_000L
    private fun key(source: String, metal: String) = "market_intraday_5m_v1:$source:$metal"

    @Serializable
    private data class Snapshot(
        val day: Long,
        val bars: List<MarketKlineBar>
    )
}
