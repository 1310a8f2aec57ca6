/*
 * Reduces frame durations in nanoseconds to a FrameSampleResult. Non-positive entries are dropped
 * and the rest sorted once, so percentiles and the maximum are read by position. An empty sample
 * yields all zeros.
 */
package com.garderex.userapp.feature.mine

import kotlin.math.ceil

internal fun summarizeFrameDurations(frameDurationsNanos: List<Long>): FrameSampleResult {
    val samples = frameDurationsNanos.filter { it > 0L }.sorted()
    if (samples.isEmpty()) return FrameSampleResult(0, 0.0, 0.0, 0.0, 0.0, 0.0, 0, 0, 0)

    val totalNanos = samples.sum().coerceAtLeast(1L)
    // fps is frames divided by summed time, so 60 frames totalling 1e9 ns give 60.0; the
    // thresholds are strict, and a frame over 700 ms counts in all three counts.
    return FrameSampleResult(
        frameCount = samples.size,
        estimatedFps = samples.size * NANOS_PER_SECOND / totalNanos,
        p50FrameMs = samples.percentile(0.5) / NANOS_PER_MILLISECOND,
        p95FrameMs = samples.percentile(0.95) / NANOS_PER_MILLISECOND,
        p99FrameMs = samples.percentile(0.99) / NANOS_PER_MILLISECOND,
        maxFrameMs = samples.last() / NANOS_PER_MILLISECOND,
        over32MsCount = samples.count { it > 32_000_000L },
        over100MsCount = samples.count { it > 100_000_000L },
        frozenFrameCount = samples.count { it > 700_000_000L },
    )
}

// Nearest-rank percentile over an already sorted list.
private fun List<Long>.percentile(fraction: Double): Double {
    // With 20 samples and fraction 0.5, ceil(10.0) - 1 gives index 9.
    val index = (ceil(size * fraction).toInt() - 1).coerceIn(indices)
    return this[index].toDouble()
}

private const val NANOS_PER_MILLISECOND = 1_000_000.0
private const val NANOS_PER_SECOND = 1_000_000_000.0
