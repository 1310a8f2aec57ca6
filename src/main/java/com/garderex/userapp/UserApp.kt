/*
 * Android Application that sets up logging, crash capture and API environment selection, measures
 * cold-start phases, reports memory pressure and builds the app-wide Coil image loader. Startup
 * timestamps come from onCreate and from the activity and first-compose callbacks.
 * reportStartupTelemetryIfReady runs after each of these and emits once, only after monitoring is
 * enabled and all four timestamps exist, so those calls may arrive in any order. Crash capture and
 * telemetry use sharedModule, which Hilt injects during super.onCreate.
 */
package com.garderex.userapp

import android.content.ComponentCallbacks2
import android.content.Context
import android.os.SystemClock
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import com.garderex.userapp.core.di.SharedModule
import com.garderex.userapp.core.image.UrlImageCacheInterceptor
import com.garderex.userapp.core.image.cachedImageNetworkFetcher
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.AppConfig
import com.garderex.userapp.core.network.GoldQuoteApiConfig
import com.garderex.userapp.core.network.LiveApiConfig
import com.garderex.userapp.core.telemetry.PerformanceDiagnostics
import com.garderex.userapp.core.util.AppLog
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import okio.Path.Companion.toOkioPath

@HiltAndroidApp(android.app.Application::class)
class UserApp : Hilt_UserApp(), SingletonImageLoader.Factory {
    /**
     * Process start on the elapsedRealtime clock, the same clock SystemClock.elapsedRealtime reads
     * below, so the differences between these values are meaningful.
     */
    private val processStartedAtMs = android.os.Process.getStartElapsedRealtime()
    /**
     * Each phase timestamp stays null until it is recorded, and the report waits for all of them.
     */
    private var applicationStartedAtMs: Long? = null
    private var applicationReadyAtMs: Long? = null
    private var activityStartedAtMs: Long? = null
    private var firstComposeAtMs: Long? = null
    private var performanceMonitoringEnabled = false
    /**
     * Set once the breakdown has been sent, so startup is reported at most once per process.
     */
    private var startupTelemetryReported = false

    @Inject
    lateinit var sharedModule: SharedModule

    override fun onCreate() {
        // Taken before super.onCreate, so the measured onCreate phase includes Hilt injection.
        applicationStartedAtMs = SystemClock.elapsedRealtime()
        super.onCreate()
        val productionBuild = AppConfig.isProductionBuildMode("prod")
        AppLog.configure(!productionBuild, productionBuild)
        installCrashCapture()
        // Environment persistence is bound after the build-mode setup and before the live and
        // gold-quote configs start following the app environment.
        ApiConfig.configureForBuildMode("prod")
        ApiConfig.bindPersistence(AndroidApiEnvironmentPersistence(this))
        LiveApiConfig.followAppEnvironment()
        GoldQuoteApiConfig.followAppEnvironment()
        // Marks the end of the onCreate phase in the startup breakdown.
        applicationReadyAtMs = SystemClock.elapsedRealtime()
    }

    private fun installCrashCapture() {
        // Kept so that, after telemetry, crashes still reach the earlier handler and keep its
        // normal handling.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                sharedModule.telemetry.error(
                    name = "android_uncaught_exception",
                    throwable = throwable,
                    fatal = true,
                    properties = mapOf("thread" to thread.name),
                )
            }
            // With no earlier handler, nothing further runs here.
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Turning monitoring on late still reports startup if every timestamp is already known.
     */
    internal fun enablePerformanceMonitoring() {
        performanceMonitoringEnabled = true
        reportStartupTelemetryIfReady()
    }

    internal fun recordActivityStarted(timestampMs: Long) {
        // Only the first call sets the timestamp, and later calls leave it unchanged.
        if (activityStartedAtMs == null) {
            activityStartedAtMs = timestampMs
        }
        reportStartupTelemetryIfReady()
    }

    internal fun recordFirstCompose(timestampMs: Long) {
        if (firstComposeAtMs == null) {
            firstComposeAtMs = timestampMs
        }
        reportStartupTelemetryIfReady()
    }

    /**
     * Synchronized so the check and the setting of startupTelemetryReported happen together, which
     * lets only one report go out even with concurrent callers.
     */
    @Synchronized
    private fun reportStartupTelemetryIfReady() {
        if (!performanceMonitoringEnabled || startupTelemetryReported) return
        val applicationStarted = applicationStartedAtMs ?: return
        val applicationReady = applicationReadyAtMs ?: return
        val activityStarted = activityStartedAtMs ?: return
        val firstCompose = firstComposeAtMs ?: return
        // Set before reporting, so a failure inside telemetry is never retried.
        startupTelemetryReported = true

        // Example: process 1000, application 1200, ready 1350, activity 1500 and first compose
        // 1900 give 200, 150, 150 and 400, with a total of 900 ms.
        val totalMs = elapsed(processStartedAtMs, firstCompose)
        val breakdown = mapOf(
            "process_to_application_ms" to elapsed(processStartedAtMs, applicationStarted),
            "application_on_create_ms" to elapsed(applicationStarted, applicationReady),
            "application_to_activity_ms" to elapsed(applicationReady, activityStarted),
            "activity_to_first_compose_ms" to elapsed(activityStarted, firstCompose),
            "process_to_first_compose_ms" to totalMs,
        )
        PerformanceDiagnostics.recordStartup(
            platform = "android",
            totalDurationMs = totalMs,
            stages = breakdown,
        )
        // Telemetry properties are strings, so the breakdown values are converted and merged with
        // the platform tag.
        sharedModule.telemetry.timing(
            name = "app_startup_breakdown",
            durationMs = totalMs,
            properties = mapOf("platform" to "android") + breakdown.mapValues { (_, value) -> value.toString() },
        )
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (!performanceMonitoringEnabled) return
        // UI_HIDDEN and levels below RUNNING_LOW are not reported
        val levelName = when {
            // Background levels are checked first because they are numerically larger than the
            // running levels: COMPLETE is critical, MODERATE is high and BACKGROUND is moderate,
            // so level 60 gives "high".
            level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "critical"
            level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE -> "high"
            level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> "moderate"
            level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> return
            // Foreground levels: RUNNING_CRITICAL is critical and RUNNING_LOW is high, while
            // RUNNING_MODERATE falls through to else and returns.
            level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> "critical"
            level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> "high"
            else -> return
        }
        val runtime = Runtime.getRuntime()
        // Used heap is allocated minus free within the current heap, and both used and max are
        // reported in whole megabytes with the remainder dropped, e.g. 100,000,000 bytes gives 95.
        val usedHeapBytes = runtime.totalMemory() - runtime.freeMemory()
        sharedModule.telemetry.event(
            name = "memory_pressure",
            properties = mapOf(
                "platform" to "android",
                "level" to levelName,
                "system_level" to level.toString(),
                "used_heap_mb" to (usedHeapBytes / BYTES_PER_MEGABYTE).toString(),
                "max_heap_mb" to (runtime.maxMemory() / BYTES_PER_MEGABYTE).toString(),
            ),
        )
    }

    /**
     * Coil calls this to build its singleton loader, which caches images in memory up to 15% of
     * available memory and on disk up to 128 MiB under cacheDir/image_cache.
     */
    override fun newImageLoader(context: android.content.Context): ImageLoader {
        val diskCache = DiskCache.Builder()
            .directory(cacheDir.resolve("image_cache").toOkioPath())
            .maxSizeBytes(128L * 1024L * 1024L)
            .build()
        return ImageLoader.Builder(context)
            .memoryCache { MemoryCache.Builder().maxSizePercent(context, 0.15).build() }
            .diskCache(diskCache)
            .components {
                // The interceptor gets the same DiskCache instance the loader uses, so both work
                // on one cache directory.
                add(UrlImageCacheInterceptor(diskCache))
                // The custom network fetcher is registered for coil3 Uri data.
                add(cachedImageNetworkFetcher(), Uri::class)
            }
            .build()
    }

    private companion object {
        const val BYTES_PER_MEGABYTE = 1024 * 1024L

        /**
         * Negative differences clamp to 0, e.g. start 500 and end 480 give 0 rather than -20.
         */
        fun elapsed(startedAtMs: Long, endedAtMs: Long): Long = (endedAtMs - startedAtMs).coerceAtLeast(0)
    }
}
