/*
 * Sends a Leave event to the view model when the owning disposable effect leaves composition or
 * its keys change.
 */
package com.garderex.userapp.ui.live

import androidx.compose.runtime.DisposableEffectResult
import com.garderex.userapp.feature.live.LiveRoomEvent
import com.garderex.userapp.feature.live.LiveRoomViewModel

internal class LeaveOnDispose(
    val vm: LiveRoomViewModel,
) : DisposableEffectResult {
    public override fun dispose() {
        this.vm.sendEvent(event = LiveRoomEvent.Leave)
    }
}
