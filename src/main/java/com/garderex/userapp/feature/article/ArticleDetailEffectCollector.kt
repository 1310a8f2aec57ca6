/*
 * Acts as the flow collector for one-shot article detail effects, turning each effect into writes
 * to screen-owned MutableState holders or calls to the navigation callbacks it was built with.
 */
package com.garderex.userapp.feature.article

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.flow.FlowCollector

internal class ArticleDetailEffectCollector(
    private val keyboardController: SoftwareKeyboardController?,
    private val onRequireRealName: () -> Unit,
    private val onBack: () -> Unit,
    private val onRequireLogin: () -> Unit,
    private val toastState: MutableState<String?>,
    private val commentTextState: MutableState<String>,
    private val replyTargetState: MutableState<ArticleReplyTarget?>,
    private val showCommentInputState: MutableState<Boolean>
) : FlowCollector<ArticleDetailEffect> {
    override suspend fun emit(value: ArticleDetailEffect) {
        when (value) {
            is ArticleDetailEffect.ShowToast -> toastState.value = value.message.toSafeUserMessage()
            // After a comment is sent, the keyboard is hidden and the draft text, reply target and
            // input visibility are reset together, so the next input starts empty.
            ArticleDetailEffect.CommentSubmitted -> {
                keyboardController?.hide()
                commentTextState.value = ""
                replyTargetState.value = null
                showCommentInputState.value = false
            }
            // The keyboard is hidden first so it is not left open when the toast shows and
            // real-name navigation starts.
            ArticleDetailEffect.RequireRealName -> {
                keyboardController?.hide()
                toastState.value = "请先进行实名认证"
                onRequireRealName()
            }
            ArticleDetailEffect.NavigateToLogin -> onRequireLogin()
            ArticleDetailEffect.CloseAfterBlock -> onBack()
        }
    }
}
