/*
 * Samples process memory as PSS, which is reported in kilobytes and converted to bytes, plus the
 * managed heap in use, computed as total minus free runtime memory.
 */
package com.garderex.userapp.core.telemetry

import android.os.Debug

const val BYTES_PER_MEGABYTE = 1024L * 1024

object ProcessMemorySampler {
  private const val BYTES_PER_KILOBYTE = 1024L

  /**
   * Any exception during sampling yields null instead of propagating.
   */
  fun sample(): ProcessMemorySnapshot? = runCatching {
    val memoryInfo = Debug.MemoryInfo()
    Debug.getMemoryInfo(memoryInfo)
    val runtime = Runtime.getRuntime()
    ProcessMemorySnapshot(
      residentBytes = memoryInfo.totalPss.toLong() * BYTES_PER_KILOBYTE,
      managedHeapBytes = runtime.totalMemory() - runtime.freeMemory(),
    )
  }.getOrNull()
}
