/*
 * Reports to the gold board view model that the screen has left composition.
 */
package com.garderex.userapp.feature.goldboard

import androidx.compose.runtime.DisposableEffectResult

class LeaveOnDispose(
    private val viewModel: GoldBoardViewModel,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change. Each call sends a
     * Leave event.
     */
    override fun dispose() {
        viewModel.sendEvent(GoldBoardEvent.Leave)
    }
}
