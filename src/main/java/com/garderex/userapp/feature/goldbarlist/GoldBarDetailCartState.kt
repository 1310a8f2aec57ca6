/*
 * Holds per-metal minimum weights or a load error; loading is true only while neither one is set.
 */
package com.garderex.userapp.feature.goldbarlist

import com.garderex.userapp.core.mvi.UiState

data class GoldBarDetailCartState(
    val minimumWeights: Map<Int, Double>? = null,
    val error: String? = null,
) : UiState {
    val loading: Boolean
        get() = minimumWeights == null && error == null
}
