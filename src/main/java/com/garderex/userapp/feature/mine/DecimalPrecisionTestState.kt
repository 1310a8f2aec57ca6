/*
 * Holds the precision test screen's state: whether a batch run is in progress and its results,
 * plus the custom calculator's text inputs, chosen operation and rounding mode, and its output or
 * error.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.money.DecimalOperation
import com.garderex.userapp.core.money.DecimalRounding
import com.garderex.userapp.core.mvi.UiState

data class DecimalPrecisionTestState(
    val running: Boolean = false,
    val results: List<DecimalPrecisionResult> = emptyList(),
    val left: String = "24.24",
    val right: String = "10",
    val scale: String = "3",
    val operation: DecimalOperation = DecimalOperation.SUBTRACT,
    val rounding: DecimalRounding = DecimalRounding.HALF_AWAY_FROM_ZERO,
    val result: String? = null,
    val error: String? = null,
) : UiState
