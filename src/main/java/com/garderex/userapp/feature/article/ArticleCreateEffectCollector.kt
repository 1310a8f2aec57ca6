/*
 * Routes each article-create effect to the UI. Toasts are written into a shared Compose
 * MutableState, and the success and real-name cases call back to the host. As a FlowCollector, it
 * is passed to collect on the effect flow and handles effects one at a time, in emission order.
 */
package com.garderex.userapp.feature.article

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.util.toSafeUserMessage

import kotlinx.coroutines.flow.FlowCollector

internal class ArticleCreateEffectCollector(
    private val toast: MutableState<String>,
    private val onPublishSuccess: () -> Unit,
    private val onRequireRealName: () -> Unit,
) : FlowCollector<ArticleCreateEffect> {

    override suspend fun emit(value: ArticleCreateEffect) {
        // The when covers the sealed interface exhaustively, so adding an effect without a branch
        // fails to compile.
        when (value) {
            is ArticleCreateEffect.ShowToast -> toast.value = value.message.toSafeUserMessage()
            is ArticleCreateEffect.RequireRealName -> {
                // A fixed prompt is set before the callback runs.
                toast.value = "请先进行实名认证"
                onRequireRealName()
            }
            is ArticleCreateEffect.PublishSuccess -> onPublishSuccess()
        }
    }
}
