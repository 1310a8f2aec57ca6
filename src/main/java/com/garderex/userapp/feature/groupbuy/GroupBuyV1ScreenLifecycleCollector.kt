/*
 * Screen-level lifecycle handler: entering the background hides the pay password sheet, and a
 * return from BACKGROUND to FOREGROUND sends Foreground.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.platform.AppLifecycleState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class GroupBuyV1ScreenLifecycleCollector(
    private val previous: Ref.ObjectRef<AppLifecycleState>,
    private val send: (GroupBuyV1Event) -> Unit,
    private val showPayPassword: MutableState<Boolean>,
) : FlowCollector<AppLifecycleState> {
    override suspend fun emit(value: AppLifecycleState) {
        // Hide the pay password sheet when the app goes to the background
        if (value == AppLifecycleState.BACKGROUND) {
            showPayPassword.value = false
        }
        // The ref holds the state from the previous emit, so if it starts at any other state, the
        // first FOREGROUND sends nothing.
        if (
            value == AppLifecycleState.FOREGROUND &&
            previous.element == AppLifecycleState.BACKGROUND
        ) {
            send(GroupBuyV1Event.Foreground)
        }
        // Updated last so that both checks compare against the prior state.
        previous.element = value
    }
}
