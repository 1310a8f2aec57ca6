/*
 * Decides which keys survive a size cap: selectLruKeep ranks keys by latest access, and
 * selectLruEvict returns every other key.
 */
package com.garderex.userapp.core.database

/**
 * Keeps the [capacity] most recently accessed keys, using each key's latest access time;
 * ties are broken by descending key.
 */
fun <K : Comparable<K>> selectLruKeep(entries: List<LruEntry<K>>, capacity: Int): Set<K> {
    if (capacity <= 0 || entries.isEmpty()) return emptySet()
    // Collapses duplicate keys to their newest time; key A seen at 5 and 9 keeps 9.
    val latest = HashMap<K, Long>(entries.size)
    entries.forEach { entry ->
        val prev = latest[entry.key]
        if (prev == null || entry.lastAccessedAtMs > prev) {
            latest[entry.key] = entry.lastAccessedAtMs
        }
    }
    // Already within capacity, so every key is kept without sorting.
    if (latest.size <= capacity) return latest.keys.toSet()
    return latest
        .entries
        .sortedWith(
            compareByDescending<Map.Entry<K, Long>> { it.value }
                .thenByDescending { it.key },
        )
        .asSequence()
        .take(capacity)
        .map { it.key }
        .toSet()
}

/**
 * A capacity of zero or below keeps nothing, so every key is evicted.
 */
fun <K : Comparable<K>> selectLruEvict(entries: List<LruEntry<K>>, capacity: Int): Set<K> {
    if (entries.isEmpty()) return emptySet()
    val keep = selectLruKeep(entries, capacity)
    return entries.map { it.key }.toHashSet().also { it.removeAll(keep) }
}

const val PRODUCT_LRU_CAPACITY = 500
const val ORDER_LRU_CAPACITY = 200
