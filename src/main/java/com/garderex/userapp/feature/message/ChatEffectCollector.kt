/*
 * Turns one-shot chat effects into UI actions: it shows toasts, opens a group by id and name, or
 * leaves an unavailable group.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ChatEffectCollector(
    private val onOpenGroup: (String, String) -> Unit,
    private val onGroupUnavailable: () -> Unit,
    private val toastState: MutableState<String?>,
) : FlowCollector<ChatEffect> {
    override suspend fun emit(value: ChatEffect) {
        when (value) {
            is ChatEffect.ShowToast -> toastState.value = value.message.toSafeUserMessage()
            is ChatEffect.OpenGroup -> onOpenGroup(value.groupId, value.groupName)
            is ChatEffect.GroupUnavailable -> {
                // This text is shown as-is, unlike ShowToast, which passes through
                // toSafeUserMessage.
                toastState.value = value.message
                // The 800 ms pause lets the toast be seen before leaving, and it holds up later
                // effects on this collector.
                delay(800)
                onGroupUnavailable()
            }
        }
    }
}
