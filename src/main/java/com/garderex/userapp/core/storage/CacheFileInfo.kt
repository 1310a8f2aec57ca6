/*
 * Describes one cache file by its name, its size in bytes and its last-modified time in
 * milliseconds.
 */
package com.garderex.userapp.core.storage

data class CacheFileInfo(
    val name: String,
    val sizeBytes: Long,
    val modifiedAtMs: Long,
)
