/*
 * Holds one immutable reading of device and app resource figures; only platform name, OS version,
 * model and processor count are required, and other figures default to null.
 */
package com.garderex.userapp.core.platform

data class PlatformPerformanceSnapshot(
    val platformName: String,
    val osVersion: String,
    val deviceModel: String,
    val processorCount: Int,
    val physicalMemoryBytes: Long? = null,
    val availableMemoryBytes: Long? = null,
    val maxManagedHeapBytes: Long? = null,
    val totalStorageBytes: Long? = null,
    val availableStorageBytes: Long? = null,
    val appCacheBytes: Long? = null,
    val imageCacheBytes: Long? = null,
    val lowMemory: Boolean? = null
)
