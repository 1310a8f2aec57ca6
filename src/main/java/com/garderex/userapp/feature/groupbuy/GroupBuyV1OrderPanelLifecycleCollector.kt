/*
 * Sends Foreground only when the app moves from BACKGROUND to FOREGROUND, keeping the last seen
 * state in a shared ref.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.platform.AppLifecycleState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class GroupBuyV1OrderPanelLifecycleCollector(
    private val previous: Ref.ObjectRef<AppLifecycleState>,
    private val send: (GroupBuyV1Event) -> Unit,
) : FlowCollector<AppLifecycleState> {
    override suspend fun emit(value: AppLifecycleState) {
        if (value == AppLifecycleState.FOREGROUND &&
            previous.element == AppLifecycleState.BACKGROUND
        ) {
            send(GroupBuyV1Event.Foreground)
        }
        // Stored after the check, so repeated FOREGROUND values do not send again.
        previous.element = value
    }
}
