/*
 * Immutable screen state for capability tests; by default nothing is running and there are no
 * results.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiState

/**
 * The results map keeps at most one result per test item.
 */
data class CapabilityTestState(
    val runningItem: CapabilityTestItem? = null,
    val recording: Boolean = false,
    val result: CapabilityTestResult? = null,
    val results: Map<CapabilityTestItem, CapabilityTestResult> = emptyMap(),
) : UiState
