/*
 * Flow collector that writes each ShowToast message, converted by toSafeUserMessage, into a
 * Compose state and ignores every other MessageEffect.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.flow.FlowCollector

internal class ToastCollector(private val toastState: MutableState<String?>) : FlowCollector<MessageEffect> {
    override suspend fun emit(value: MessageEffect) {
        if (value is MessageEffect.ShowToast) {
            // Replaces any message still held.
            toastState.value = value.message.toSafeUserMessage()
        }
    }
}
