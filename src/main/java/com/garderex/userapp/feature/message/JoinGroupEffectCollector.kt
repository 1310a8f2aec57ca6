/*
 * Feeds join-group effects from a flow into Compose state by writing each effect into its matching
 * holder, so the screen recomposes in response.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState

import com.garderex.userapp.domain.model.GroupChat

import kotlinx.coroutines.flow.FlowCollector

internal class JoinGroupEffectCollector(
    private val submitted: MutableState<Boolean>,
    private val toast: MutableState<String?>,
    private val publicPreview: MutableState<GroupChat?>,
) : FlowCollector<JoinGroupEffect> {
    override suspend fun emit(value: JoinGroupEffect) {
        when (value) {
            // The holders are only ever set, never reset, here.
            JoinGroupEffect.Submitted -> submitted.value = true
            is JoinGroupEffect.ShowMessage -> toast.value = value.message
            is JoinGroupEffect.PublicPreview -> publicPreview.value = value.group
        }
    }
}
