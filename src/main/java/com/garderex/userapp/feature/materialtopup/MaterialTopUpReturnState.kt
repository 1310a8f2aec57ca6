/*
 * Holds top-up return UI state as an immutable UiState whose defaults mean unvalidated, no result,
 * not arrived, not checking and no error.
 */
package com.garderex.userapp.feature.materialtopup

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.feature.goldbar.GoldBarPaymentSuccess

data class MaterialTopUpReturnState(
    val validated: Boolean = false,
    val result: GoldBarPaymentSuccess? = null,
    val arrived: Boolean = false,
    val checking: Boolean = false,
    val error: String? = null,
) : UiState
