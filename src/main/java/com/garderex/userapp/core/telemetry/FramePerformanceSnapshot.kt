/*
 * Counts of slow and frozen frames over one closed window, in milliseconds.
 */
package com.garderex.userapp.core.telemetry

data class FramePerformanceSnapshot(
    val frameCount: Int,
    val slowFrameCount: Int,
    val frozenFrameCount: Int,
    val maxFrameDurationMs: Long,
    val windowDurationMs: Long,
)
