/*
 * Snapshot of file count and summed file sizes returned by stats.
 */
package com.garderex.userapp.core.storage

data class FileCacheStats(val fileCount: Int, val totalBytes: Long)
