/*
 * Acts on one-shot screen effects from a flow. A Copy effect puts its text on the clipboard. A
 * ShowToast effect turns its message into a user-facing string and writes it into shared
 * MutableState, which the UI reads to show the toast.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.garderex.userapp.core.util.toSafeUserMessage

import kotlinx.coroutines.flow.FlowCollector

internal class RecommenderEffectCollector(
    private val clipboard: ClipboardManager,
    private val toast: MutableState<String>,
) : FlowCollector<RecommenderEffect> {
    override suspend fun emit(effect: RecommenderEffect) {
        when (effect) {
            is RecommenderEffect.Copy -> clipboard.setText(AnnotatedString(effect.text))
            is RecommenderEffect.ShowToast -> toast.value = effect.message.toSafeUserMessage()
        }
    }
}
