/*
 * Ends the screen's disposable effect by telling the view model the feed is no longer visible.
 */
package com.garderex.userapp.feature.article

import androidx.compose.runtime.DisposableEffectResult

private class ArticleFeedScreenDisposable(
    private val viewModel: ArticleFeedViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.sendEvent(ArticleFeedEvent.VisibilityChanged(visible = false))
    }
}
