/*
 * Samples app performance while the app is in the foreground and reports it through the given
 * TelemetryClient. Both coroutine loops are keyed on the client and the collected lifecycle state,
 * so any lifecycle change cancels and restarts them, and outside the foreground they return at
 * once. One loop measures frame timing in short windows; the other reads process memory each
 * minute.
 */
package com.garderex.userapp.core.telemetry

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameNanos

import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Windows start about every five minutes: after each 11,000 ms window the loop waits 300,000 −
 * 11,000 = 289,000 ms.
 */
private const val SAMPLE_PERIOD_MS = 5 * 60_000L
private const val MEMORY_SAMPLE_PERIOD_MS = 60_000L
private const val SAMPLE_DURATION_MS = 11_000L

@Composable
fun AppPerformanceMonitorEffect(telemetry: TelemetryClient) {
    val lifecycle by AppLifecycle.state.collectAsState()

    LaunchedEffect(telemetry, lifecycle) {
        if (lifecycle != AppLifecycleState.FOREGROUND) return@LaunchedEffect

        while (isActive) {
            // A fresh tracker per window keeps each report limited to that window's frames.
            val tracker = FramePerformanceTracker()
            withTimeoutOrNull(SAMPLE_DURATION_MS) {
                while (isActive) {
                    // Each frame's timestamp goes to recordFrame, and an event is sent only when
                    // it returns one; the timeout ends the window quietly.
                    val event = withFrameNanos(tracker::recordFrame)
                    if (event != null) {
                        telemetry.event("ui_frame_health", mapOf(
                            "frame_count" to event.frameCount.toString(),
                            "slow_frame_count" to event.slowFrameCount.toString(),
                            "frozen_frame_count" to event.frozenFrameCount.toString(),
                            "max_frame_ms" to event.maxFrameDurationMs.toString(),
                            "window_ms" to event.windowDurationMs.toString(),
                        ))
                    }
                }
            }

            // Wait out the rest of the sampling period
            delay(SAMPLE_PERIOD_MS - SAMPLE_DURATION_MS)
        }
    }

    LaunchedEffect(telemetry, lifecycle) {
        if (lifecycle != AppLifecycleState.FOREGROUND) return@LaunchedEffect
        // Created once per foreground stint, so its state carries across samples until the
        // lifecycle changes.
        val tracker = MemoryTrendTracker()
        while (isActive) {
            val sample = ProcessMemorySampler.sample()
            if (sample != null) {
                val trend = tracker.record(sample)
                if (trend != null) {
                    val event = if (trend.suspiciousGrowth) {
                        "memory_growth_warning"
                    } else {
                        "memory_high_watermark"
                    }
                    val attributes = buildMap {
                        // Integer division truncates to whole mebibytes, e.g. 157,800,000 bytes
                        // gives 150.
                        put("resident_mb", (trend.residentBytes / 1_048_576L).toString())
                        put("peak_resident_mb", (trend.peakResidentBytes / 1_048_576L).toString())
                        put("baseline_resident_mb", (trend.baselineResidentBytes / 1_048_576L).toString())
                        put("resident_value_is_peak", trend.residentValueIsPeak.toString())
                        // Heap size is sent only when the trend has one.
                        trend.managedHeapBytes?.let { heap ->
                            put("managed_heap_mb", (heap / 1_048_576L).toString())
                        }
                    }
                    telemetry.event(event, attributes)
                }
            }
            delay(MEMORY_SAMPLE_PERIOD_MS)
        }
    }
}
