/*
 * Holds summary statistics from a sample of rendered frames and grades them into a diagnostic
 * level by frozen frames and the share of frames over 32 ms.
 */
package com.garderex.userapp.feature.mine

internal data class FrameSampleResult(
    val frameCount: Int,
    val estimatedFps: Double,
    val p50FrameMs: Double,
    val p95FrameMs: Double,
    val p99FrameMs: Double,
    val maxFrameMs: Double,
    val over32MsCount: Int,
    val over100MsCount: Int,
    val frozenFrameCount: Int,
) {
    val over32MsRate: Double
        get() = if (frameCount == 0) 0.0 else over32MsCount.toDouble() / frameCount

    val level: DiagnosticLevel
        get() = when {
            frameCount == 0 -> DiagnosticLevel.UNAVAILABLE
            // With 100 frames, 10 over 32 ms gives a rate of 0.10, which is abnormal; 5 gives
            // 0.05, which is only attention.
            frozenFrameCount > 0 || over32MsRate >= 0.10 -> DiagnosticLevel.ABNORMAL
            over100MsCount > 0 || over32MsRate >= 0.05 -> DiagnosticLevel.ATTENTION
            else -> DiagnosticLevel.NORMAL
        }
}
