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
 * Optional sections default to null, while networkSnapshot and availability start from non-null
 * defaults; memoryBaselineBytes and memoryPeakBytes are kept apart from the memory snapshot.
 */
internal data class PerformanceDiagnosticsState(
    val appVersion: String = "",
    val refreshing: Boolean = false,
    val statusMessage: String? = null,
    val platform: PlatformPerformanceSnapshot? = null,
    val memory: ProcessMemorySnapshot? = null,
    val memoryBaselineBytes: Long? = null,
    val memoryPeakBytes: Long? = null,
    val fileCache: FileCacheStats? = null,
    val availability: NetworkAvailability = NetworkAvailability.UNKNOWN,
    val networkSnapshot: NetworkPerformanceSnapshot = NetworkPerformanceSnapshot(),
    val startupSnapshot: StartupPerformanceSnapshot? = null,
    val lastEvent: String? = null,
    val lastError: String? = null,
    val frameSampling: Boolean = false,
    val frameResult: FrameSampleResult? = null,
) : UiState
