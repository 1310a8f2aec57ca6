/*
 * Passes talent application effects to the screen: toast text is cleaned and written into shared
 * state for the UI to show, and a real-name requirement calls the host's callback.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.flow.FlowCollector

internal class TalentApplyEffectCollector(
    private val onRequireRealName: () -> Unit,
    private val toast: MutableState<String?>,
) : FlowCollector<TalentApplyEffect> {
    override suspend fun emit(value: TalentApplyEffect) {
        when (value) {
            is TalentApplyEffect.Toast -> toast.value = value.message.toSafeUserMessage()
            TalentApplyEffect.RequireRealName -> onRequireRealName()
        }
    }
}
