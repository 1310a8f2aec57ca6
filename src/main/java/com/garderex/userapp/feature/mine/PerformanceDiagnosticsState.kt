/*
 * Holds everything the performance diagnostics screen shows as one immutable value: platform,
 * memory, file cache, network, startup and telemetry readings, plus flags for a running refresh or
 * frame sample.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.core.network.NetworkAvailability
import com.garderex.userapp.core.platform.PlatformPerformanceSnapshot
import com.garderex.userapp.core.storage.FileCacheStats
import com.garderex.userapp.core.telemetry.NetworkPerformanceSnapshot
import com.garderex.userapp.core.telemetry.ProcessMemorySnapshot
import com.garderex.userapp.core.telemetry.StartupPerformanceSnapshot

/**
 * Optional sections default to null, while network and networkAvailability start from non-null
 * defaults; memoryBaselineBytes and memoryPeakBytes are kept apart from the memory snapshot.
 */
internal data class PerformanceDiagnosticsState(
    val appVersion: String = "",
    val loading: Boolean = false,
    val refreshError: String? = null,
    val platform: PlatformPerformanceSnapshot? = null,
    val memory: ProcessMemorySnapshot? = null,
    val memoryBaselineBytes: Long? = null,
    val memoryPeakBytes: Long? = null,
    val fileCache: FileCacheStats? = null,
    val networkAvailability: NetworkAvailability = NetworkAvailability.UNKNOWN,
    val network: NetworkPerformanceSnapshot = NetworkPerformanceSnapshot(),
    val startup: StartupPerformanceSnapshot? = null,
    val lastTelemetryEvent: String? = null,
    val lastTelemetryError: String? = null,
    val samplingFrames: Boolean = false,
    val frameSample: FrameSampleResult? = null,
) : UiState
