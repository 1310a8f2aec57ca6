/*
 * Routes one-shot effects collected from a flow to the room click callback or a snackbar; emit
 * suspends while a snackbar is showing, so later effects wait until it is dismissed.
 */
package com.garderex.userapp.feature.live

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class LiveListEffectCollector(
    private val onRoomClick: (Long) -> Unit,
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<LiveListEffect> {
    override suspend fun emit(value: LiveListEffect) {
        when (value) {
            is LiveListEffect.NavigateToRoom -> onRoomClick(value.roomId)
            is LiveListEffect.ShowError -> snackbarHostState.showSnackbar(value.message)
        }
    }
}
