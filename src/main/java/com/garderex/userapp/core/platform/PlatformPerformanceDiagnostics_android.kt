/*
 * Gathers an Android snapshot of OS, device, memory, disk and cache figures off the main thread.
 * It uses the application context held by AndroidImagePickerBridge. Every context-dependent field
 * becomes null when that context is unset, and a recursive helper sums the cache directory sizes.
 */
package com.garderex.userapp.core.platform

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Switches to the IO dispatcher because StatFs queries and walking the cache tree are blocking
 * file-system calls.
 */
suspend fun collectPlatformPerformanceSnapshot(): PlatformPerformanceSnapshot =
    withContext(Dispatchers.IO) {
        val context = AndroidImagePickerBridge.appContext
        val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryInfo = if (context != null) ActivityManager.MemoryInfo() else null
        // getMemoryInfo fills the object in place. If activityManager is null, memoryInfo stays
        // non-null with its default field values.
        memoryInfo?.let { activityManager?.getMemoryInfo(it) }
        val statFs = context?.cacheDir?.let { StatFs(it.absolutePath) }
        val cacheDir = context?.cacheDir
        PlatformPerformanceSnapshot(
            platformName = "Android",
            osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            deviceModel = listOf(Build.MANUFACTURER, Build.MODEL).filter { it.isNotBlank() }.joinToString(" "),
            processorCount = Runtime.getRuntime().availableProcessors(),
            physicalMemoryBytes = memoryInfo?.totalMem,
            availableMemoryBytes = memoryInfo?.availMem,
            maxManagedHeapBytes = Runtime.getRuntime().maxMemory(),
            totalStorageBytes = statFs?.totalBytes,
            availableStorageBytes = statFs?.availableBytes,
            appCacheBytes = cacheDir?.let(::directorySizeBytes),
            imageCacheBytes = cacheDir?.resolve("image_cache")?.let(::directorySizeBytes),
            lowMemory = memoryInfo?.lowMemory,
        )
    }

/**
 * Returns 0 for a missing directory and null if any file access throws, so callers can tell an
 * empty directory from an unreadable one.
 */
private fun directorySizeBytes(directory: File): Long? =
    runCatching {
        if (!directory.exists()) return@runCatching 0L
        directory
            .walkTopDown()
            .filter(File::isFile)
            .sumOf { it.length() }
    }.getOrNull()
