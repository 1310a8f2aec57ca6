/*
 * Records one access of a key and when it happened, in milliseconds.
 */
package com.garderex.userapp.core.database

data class LruEntry<K>(
    val key: K,
    val lastAccessedAtMs: Long,
)
