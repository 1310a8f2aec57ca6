/*
 * Turns successive frame timestamps into frame durations, sorts each duration as normal, slow or
 * frozen, and keeps running totals for the current window. recordFrame is the only entry point.
 * Once at least windowDurationNanos has passed since the window started, it returns a snapshot,
 * but only if some slow or frozen frame occurred, and then restarts the totals through reset. All
 * state is plain mutable fields with no synchronization.
 */
package com.garderex.userapp.core.telemetry

class FramePerformanceTracker(
    private val windowDurationNanos: Long = 10_000_000_000L,
    private val slowFrameThresholdNanos: Long = 100_000_000L,
    private val frozenFrameThresholdNanos: Long = 700_000_000L,
) {
    private var previousFrameNanos: Long? = null
    private var windowStartedAtNanos: Long? = null
    private var frameCount = 0
    private var slowFrameCount = 0
    private var frozenFrameCount = 0
    private var maxFrameDurationNanos = 0L

    init {
        require(windowDurationNanos > 0)
        require(slowFrameThresholdNanos > 0)
        require(frozenFrameThresholdNanos > slowFrameThresholdNanos)
    }

    fun recordFrame(frameTimeNanos: Long): FramePerformanceSnapshot? {
        val currentPreviousFrameNanos = previousFrameNanos
        // The first frame and any timestamp that does not move forward only restart counting,
        // because no duration can be measured from them.
        if (currentPreviousFrameNanos == null || frameTimeNanos <= currentPreviousFrameNanos) {
            reset(frameTimeNanos)
            return null
        }

        val frameDurationNanos = frameTimeNanos - currentPreviousFrameNanos
        previousFrameNanos = frameTimeNanos
        frameCount += 1
        maxFrameDurationNanos = maxOf(maxFrameDurationNanos, frameDurationNanos)
        when {
            // Frozen is checked first so each frame counts in exactly one bucket: with defaults,
            // 150 ms is slow and 800 ms is frozen only.
            frameDurationNanos >= frozenFrameThresholdNanos -> frozenFrameCount += 1
            frameDurationNanos >= slowFrameThresholdNanos -> slowFrameCount += 1
        }

        val currentWindowStartedAtNanos = windowStartedAtNanos ?: frameTimeNanos.also {
            windowStartedAtNanos = frameTimeNanos
        }
        // Measured from the reset timestamp: a window starting at 0 and a frame at 10_000_000_000
        // ns give exactly the default length, so the window closes.
        val windowDurationNanos = frameTimeNanos - currentWindowStartedAtNanos
        if (windowDurationNanos < this.windowDurationNanos) return null

        var snapshot: FramePerformanceSnapshot? = null
        // A window with only normal frames produces no snapshot but is still reset below.
        if (slowFrameCount > 0 || frozenFrameCount > 0) {
            snapshot =
                FramePerformanceSnapshot(
                    frameCount = frameCount,
                    slowFrameCount = slowFrameCount,
                    frozenFrameCount = frozenFrameCount,
                    maxFrameDurationMs = maxFrameDurationNanos / NANOS_PER_MILLISECOND,
                    windowDurationMs = windowDurationNanos / NANOS_PER_MILLISECOND,
                )
        }
        // The current frame becomes the new baseline, so the next duration is measured from it and
        // no frame gap falls between windows.
        reset(frameTimeNanos)
        return snapshot
    }

    private fun reset(frameTimeNanos: Long) {
        previousFrameNanos = frameTimeNanos
        windowStartedAtNanos = frameTimeNanos
        frameCount = 0
        slowFrameCount = 0
        frozenFrameCount = 0
        maxFrameDurationNanos = 0L
    }

    private companion object {
        const val NANOS_PER_MILLISECOND = 1_000_000L
    }
}
