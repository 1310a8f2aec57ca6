/*
 * One memory reading with its baseline and peak, flagged when growth looks suspicious.
 */
package com.garderex.userapp.core.telemetry

data class MemoryTrendEvent(
    val residentBytes: Long,
    val peakResidentBytes: Long,
    val baselineResidentBytes: Long,
    val managedHeapBytes: Long?,
    val residentValueIsPeak: Boolean,
    val suspiciousGrowth: Boolean,
)
