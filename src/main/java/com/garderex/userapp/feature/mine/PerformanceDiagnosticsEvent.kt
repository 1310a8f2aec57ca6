/*
 * Inputs the performance diagnostics screen accepts: full or live refreshes, starting a frame
 * sample and delivering its finished result, and resetting network figures.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEvent

internal sealed interface PerformanceDiagnosticsEvent : UiEvent {
    data object RefreshAll : PerformanceDiagnosticsEvent
    data object RefreshLive : PerformanceDiagnosticsEvent
    data object StartFrameSample : PerformanceDiagnosticsEvent
    data class CompleteFrameSample(val result: FrameSampleResult) : PerformanceDiagnosticsEvent
    data object ResetNetwork : PerformanceDiagnosticsEvent
}
