/*
 * Turns each LiveActivityEffect into visible UI output through a SnackbarHostState.
 */
package com.garderex.userapp.feature.live

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

class LiveActivityEffectCollector(
    private val snackbar: SnackbarHostState
) : FlowCollector<LiveActivityEffect> {
    override suspend fun emit(effect: LiveActivityEffect) {
        when (effect) {
            is LiveActivityEffect.ShowToast -> snackbar.showSnackbar(effect.message)
        }
    }
}
