/*
 * Routes each effect to the screen. A created group goes to a callback, and toast text is filtered
 * before being stored in a Compose state that the UI reads.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles the one-shot effects of the create-group screen: toasts are shown
 * through [toastState], a created group is passed to [onCreated].
 */
internal class CreateGroupEffectCollector(
    private val onCreated: (ImTarget) -> Unit,
    private val toastState: MutableState<String?>,
) : FlowCollector<CreateGroupEffect> {
    override suspend fun emit(value: CreateGroupEffect) {
        when (value) {
            is CreateGroupEffect.Created -> onCreated(value.target)

            is CreateGroupEffect.ShowToast -> {
                // The text passes through toSafeUserMessage before display, and this assignment
                // replaces any toast that is still pending.
                toastState.value = value.message.toSafeUserMessage()
            }
        }
    }
}
