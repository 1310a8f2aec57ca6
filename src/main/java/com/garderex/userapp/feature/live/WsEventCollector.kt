/*
 * Passes every realtime socket event, in arrival order, to the view model's event handler.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.repository.WsEvent

private class WsEventCollector(
    private val viewModel: LiveRoomViewModel
) : kotlinx.coroutines.flow.FlowCollector<WsEvent> {

    override suspend fun emit(value: WsEvent) {
        viewModel.handleWsEvent(value)
    }
}
