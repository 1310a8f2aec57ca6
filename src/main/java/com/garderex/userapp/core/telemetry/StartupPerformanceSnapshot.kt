/*
 * Startup timing result: a platform label, a total duration in milliseconds, and per-stage
 * durations.
 */
package com.garderex.userapp.core.telemetry

data class StartupPerformanceSnapshot(
    val platform: String,
    val totalDurationMs: Long,
    val stages: Map<String, Long>,
)
