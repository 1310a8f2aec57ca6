/*
 * Handles each new page index by resetting the paused video, then sending a PageChanged event.
 */
package com.garderex.userapp.feature.article

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class VideoFeedPageCollector(
    private val viewModel: VideoFeedViewModel,
    private val pausedVideoId: MutableState<Long?>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Any paused id is dropped on every page change.
        pausedVideoId.value = null
        viewModel.sendEvent(VideoFeedEvent.PageChanged(value))
    }
}
