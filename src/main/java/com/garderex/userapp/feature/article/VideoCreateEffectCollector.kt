/*
 * Collects video-creation effects and maps each to a UI reaction: toast text is written into the
 * shared toastDelegate state, and real-name or publish-success effects invoke the callbacks passed
 * in.
 */
package com.garderex.userapp.feature.article

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.util.toSafeUserMessage

import kotlinx.coroutines.flow.FlowCollector

/** ShowToast 写入 [toastDelegate]；RequireRealName 提示实名认证并回调；PublishSuccess 回调。 */
internal class VideoCreateEffectCollector(
    private val onRequireRealName: () -> Unit,
    private val onPublishSuccess: () -> Unit,
    private val toastDelegate: MutableState<String?>,
) : FlowCollector<VideoCreateEffect> {
    override suspend fun emit(value: VideoCreateEffect) {
        // The when is exhaustive over the sealed interface, so adding an effect type stops
        // compilation until it is handled here.
        when (value) {
            is VideoCreateEffect.ShowToast ->
                toastDelegate.value = value.message.toSafeUserMessage()
            VideoCreateEffect.RequireRealName -> {
                toastDelegate.value = "请先进行实名认证"
                onRequireRealName()
            }
            VideoCreateEffect.PublishSuccess -> onPublishSuccess()
        }
    }
}
