/*
 * Wraps the view model as a one-argument function, so UI callbacks forward each event straight to
 * sendEvent.
 */
package com.garderex.userapp.ui.live

import com.garderex.userapp.feature.live.LiveRoomEvent
import com.garderex.userapp.feature.live.LiveRoomViewModel

internal class LiveRoomScreenSendEvent(
    val viewModel: LiveRoomViewModel,
) : Function1<LiveRoomEvent, Unit> {
    public override operator fun invoke(p0: LiveRoomEvent) {
        this.viewModel.sendEvent(p0)
    }
}
