/*
 * Drives a diagnostics screen's state by merging live telemetry streams with on-demand snapshots
 * of platform, memory and file-cache data. Three collectors started in init copy network, startup
 * and connectivity updates into state as they arrive, then init starts the first full refresh.
 * Screen events rerun that refresh, resample memory alone, reset network counters or toggle
 * frame-sampling flags. Both refresh paths share the memory baseline and peak kept in state, so
 * whichever sample lands first sets the baseline.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.NetworkStatus
import com.garderex.userapp.core.platform.appVersionName
import com.garderex.userapp.core.platform.collectPlatformPerformanceSnapshot
import com.garderex.userapp.core.storage.FileCacheManager
import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.core.telemetry.PerformanceDiagnostics
import com.garderex.userapp.core.telemetry.ProcessMemorySampler
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.toSafeUserMessage

internal class PerformanceDiagnosticsViewModel(
    private val fileCache: FileCacheManager,
    private val keyValueStorage: KeyValueStorage,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<PerformanceDiagnosticsState, PerformanceDiagnosticsEvent, PerformanceDiagnosticsEffect>(
    initialState = PerformanceDiagnosticsState(appVersion = appVersionName()),
    dispatchers = dispatchers,
) {
    /**
     * Guards refreshAll so overlapping requests are dropped, not queued; cleared only when the
     * running refresh finishes.
     */
    private var fullRefreshRunning = false

    init {
        // Each collector runs for the ViewModel's lifetime and overwrites just its own field, so
        // the streams never clobber each other.
        launch {
            PerformanceDiagnostics.network.collect { snapshot ->
                updateState { state ->
                    state.copy(networkSnapshot = snapshot)
                }
            }
        }
        launch {
            PerformanceDiagnostics.startup.collect { snapshot ->
                updateState { state ->
                    state.copy(startupSnapshot = snapshot)
                }
            }
        }
        launch {
            NetworkStatus.availability.collect { availability ->
                updateState { state ->
                    state.copy(availability = availability)
                }
            }
        }
        refreshAll()
    }

    override fun handleEvent(event: PerformanceDiagnosticsEvent) {
        when (event) {
            PerformanceDiagnosticsEvent.RefreshAll -> refreshAll()
            // Samples memory on the calling thread without the full-refresh guard, so it can run
            // while a full refresh is in flight.
            PerformanceDiagnosticsEvent.RefreshLive -> refreshMemory()
            PerformanceDiagnosticsEvent.ResetNetwork -> PerformanceDiagnostics.resetNetwork()
            // Clearing the old result lets the screen tell a new sample in progress apart from a
            // finished one.
            PerformanceDiagnosticsEvent.StartFrameSample -> updateState { state ->
                state.copy(frameSampling = true, frameResult = null)
            }

            is PerformanceDiagnosticsEvent.CompleteFrameSample -> updateState { state ->
                state.copy(frameSampling = false, frameResult = event.result)
            }
        }
    }

    private fun refreshAll() {
        if (fullRefreshRunning) return
        fullRefreshRunning = true
        updateState { state ->
            state.copy(refreshing = true, statusMessage = null)
        }
        launch(dispatchers.io) {
            try {
                // Each source is wrapped separately so a failure in one still lets the other's
                // data and the memory sample through.
                val platformResult = runCatching { collectPlatformPerformanceSnapshot() }
                val statsResult = runCatching { fileCache.stats() }
                val snapshot = ProcessMemorySampler.sample()
                updateState { state ->
                    val baseline = state.memoryBaselineBytes ?: snapshot?.residentBytes
                    // Only one message is shown, and a platform failure takes precedence over a
                    // file-cache failure.
                    val firstFailure = listOfNotNull(
                        platformResult.exceptionOrNull(),
                        statsResult.exceptionOrNull(),
                    ).firstOrNull()?.let { it.message ?: "诊断信息加载失败" }
                    // Peak stays null until a positive resident size has been seen.
                    val peak = maxOf(state.memoryPeakBytes ?: 0L, snapshot?.residentBytes ?: 0L)
                        .takeIf { it > 0L }
                    // Failed or null sources keep their previous values rather than blanking the
                    // screen, while the status message reports the failure.
                    state.copy(
                        refreshing = false,
                        statusMessage = firstFailure?.toSafeUserMessage("诊断信息加载失败"),
                        platform = platformResult.getOrNull() ?: state.platform,
                        memory = snapshot ?: state.memory,
                        memoryBaselineBytes = baseline,
                        memoryPeakBytes = peak,
                        fileCache = statsResult.getOrNull() ?: state.fileCache,
                        lastEvent = keyValueStorage.getString("telemetry.last_event"),
                        lastError = keyValueStorage.getString("telemetry.last_error"),
                    )
                }
            } finally {
                // Reset in finally so a thrown exception cannot leave the guard set and block
                // every later refresh.
                fullRefreshRunning = false
            }
        }
    }

    private fun refreshMemory() {
        // A null sample leaves state untouched.
        val snapshot = ProcessMemorySampler.sample() ?: return
        updateState { state ->
            val baseline = state.memoryBaselineBytes ?: snapshot.residentBytes
            state.copy(
                memory = snapshot,
                memoryBaselineBytes = baseline,
                memoryPeakBytes = maxOf(state.memoryPeakBytes ?: 0L, snapshot.residentBytes),
            )
        }
    }
}
