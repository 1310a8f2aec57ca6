/*
 * Sealed marker for one-shot effects of performance diagnostics, with no variants declared.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEffect

internal sealed interface PerformanceDiagnosticsEffect : UiEffect
