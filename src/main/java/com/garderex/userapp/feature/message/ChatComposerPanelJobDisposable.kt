/*
 * Cancels the job stored in the shared panel-switch state when the owning effect is disposed.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private class ChatComposerPanelJobDisposable(
    private val panelSwitchJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null value means there is no job, so nothing is cancelled.
        panelSwitchJobState.value?.cancel()
    }
}
