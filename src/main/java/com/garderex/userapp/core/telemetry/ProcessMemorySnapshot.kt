/*
 * Resident memory in bytes, optional managed heap, and a flag marking the resident figure as a
 * peak.
 */
package com.garderex.userapp.core.telemetry

data class ProcessMemorySnapshot(
  val residentBytes: Long,
  val managedHeapBytes: Long? = null,
  val residentValueIsPeak: Boolean = false,
)
