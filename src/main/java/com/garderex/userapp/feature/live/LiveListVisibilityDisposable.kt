/*
 * On dispose, tells the view model the list is hidden, but only if it was visible when this result
 * was created.
 */
package com.garderex.userapp.feature.live

import androidx.compose.runtime.DisposableEffectResult

internal class LiveListVisibilityDisposable(
    private val isVisible: Boolean,
    private val viewModel: LiveListViewModel
) : DisposableEffectResult {
    override fun dispose() {
        if (isVisible) {
            viewModel.sendEvent(LiveListEvent.VisibilityChanged(visible = false))
        }
    }
}
