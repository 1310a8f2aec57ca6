/*
 * Keeps the app's startup and network timing snapshots as observable state flows, which callers
 * change through the record functions. Each write builds a new immutable snapshot from the current
 * one, so collectors only ever see whole updates. Network statistics are recomputed over a bounded
 * sample window on every call. Negative durations are clamped to zero before they are stored.
 */
package com.garderex.userapp.core.telemetry

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.ceil

const val LAUNCH_SPLASH_MIN_DURATION_MILLIS = 1_200L
private const val MAX_NETWORK_SAMPLES = 100

object PerformanceDiagnostics {
  private val mutableStartup = MutableStateFlow<StartupPerformanceSnapshot?>(null)
  val startup: StateFlow<StartupPerformanceSnapshot?> = mutableStartup.asStateFlow()

  private val mutableNetwork = MutableStateFlow(NetworkPerformanceSnapshot())
  val network: StateFlow<NetworkPerformanceSnapshot> = mutableNetwork.asStateFlow()

  // Replaces platform and total; the given stages are merged over any already recorded.
  fun recordStartup(platform: String, totalDurationMs: Long, stages: Map<String, Long>) {
    val current = mutableStartup.value
    mutableStartup.value = StartupPerformanceSnapshot(
      platform = platform,
      totalDurationMs = totalDurationMs.coerceAtLeast(0L),
      stages = (current?.stages ?: emptyMap()) + stages.mapValues { (_, value) -> value.coerceAtLeast(0L) },
    )
  }

  fun recordStartupStage(platform: String, name: String, durationMs: Long) {
    mutableStartup.update { current ->
      val stablePlatform = if (current == null || current.platform == "unknown") platform else current.platform
      StartupPerformanceSnapshot(
        platform = stablePlatform,
        totalDurationMs = current?.totalDurationMs ?: 0L,
        stages = (current?.stages ?: emptyMap()) + (name to durationMs.coerceAtLeast(0L)),
      )
    }
  }

  fun recordNetwork(durationMs: Long, failed: Boolean) {
    mutableNetwork.update { current -> current.withNetworkSample(durationMs, failed) }
  }

  fun resetNetwork() {
    mutableNetwork.value = NetworkPerformanceSnapshot()
  }

  internal fun resetForTest() {
    mutableStartup.value = null
    resetNetwork()
  }
}

// Statistics cover only the most recent MAX_NETWORK_SAMPLES samples.
fun NetworkPerformanceSnapshot.withNetworkSample(durationMs: Long, failed: Boolean): NetworkPerformanceSnapshot {
  val sanitizedDuration = durationMs.coerceAtLeast(0L)
  // Both lists are trimmed to the same cap, so the duration and the failure flag at one index
  // belong to the same request. This also means requestCount is at most 100, not a lifetime total.
  val durations = (recentDurationsMs + sanitizedDuration).takeLast(MAX_NETWORK_SAMPLES)
  val failureFlags = (recentFailureFlags + failed).takeLast(MAX_NETWORK_SAMPLES)
  val sortedDurations = durations.sorted()
  // The average truncates toward zero: samples of 10 and 15 give 12.
  return copy(
    requestCount = durations.size,
    failureCount = failureFlags.count { it },
    lastDurationMs = sanitizedDuration,
    averageDurationMs = durations.average().toLong(),
    p95DurationMs = sortedDurations.percentile(0.95),
    maxDurationMs = sortedDurations.lastOrNull(),
    recentDurationsMs = durations,
    recentFailureFlags = failureFlags,
  )
}

// Nearest-rank percentile of an already sorted list.
private fun List<Long>.percentile(percentile: Double): Long? {
  if (isEmpty()) return null
  // The index is ceil(size × p) − 1, clamped into range. For example, 10 samples at 0.95 give
  // ceil(9.5) − 1 = 9, the largest value, and 3 samples give index 2.
  return this[(ceil(size * percentile).toInt() - 1).coerceIn(indices)]
}
