/*
 * Effect disposal result that unregisters a back handler by sending null to the registration
 * callback.
 */
package com.garderex.userapp.feature.live

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class OnBackHandlerDisposable(
    private val currentOnBackHandlerChanged: State<((() -> Unit)?) -> Unit>,
) : DisposableEffectResult {
    /**
     * The State is read at dispose time, so the latest callback receives the null.
     */
    override fun dispose() {
        currentOnBackHandlerChanged.value(null)
    }
}
