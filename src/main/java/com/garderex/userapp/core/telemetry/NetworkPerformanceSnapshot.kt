/*
 * Immutable summary of recent network timings and failures; failureRate divides failures by
 * requests and gives 0.0 when no requests were recorded.
 */
package com.garderex.userapp.core.telemetry

data class NetworkPerformanceSnapshot(
  val requestCount: Int = 0,
  val failureCount: Int = 0,
  val lastDurationMs: Long? = null,
  val averageDurationMs: Long? = null,
  val p95DurationMs: Long? = null,
  val maxDurationMs: Long? = null,
  val recentDurationsMs: List<Long> = emptyList(),
  internal val recentFailureFlags: List<Boolean> = emptyList(),
) {
  val failureRate: Double get() = if (requestCount == 0) 0.0 else failureCount.toDouble() / requestCount
}
