/*
 * Adapts a one-argument string callback: it forwards each new extract value to updateExtract,
 * together with the captured bar weight, selection map and extract state.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class MetalExchangeExtractCallback(
    private val selectedBarsWeight: Double,
    private val selections: SnapshotStateMap<Long, Int>,
    private val extractState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        updateExtract(selectedBarsWeight, selections, extractState, value)
    }
}
