/*
 * Handles one-off view model effects in order: toasts become snackbars, a posted comment clears
 * both input fields and shows a fixed snackbar, and a login request calls the callback.
 */
package com.garderex.userapp.feature.article

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class VideoEffectCollector(
    private val snackbarHostState: SnackbarHostState,
    private val onRequireLogin: () -> Unit,
    private val commentText: MutableState<String>,
    private val sheetCommentText: MutableState<String>
) : FlowCollector<VideoFeedEffect> {
    override suspend fun emit(value: VideoFeedEffect) {
        // showSnackbar suspends until the snackbar is dismissed, so later effects wait.
        when (value) {
            is VideoFeedEffect.ShowToast -> snackbarHostState.showSnackbar(value.message)
            is VideoFeedEffect.CommentAdded -> {
                // Both fields are cleared before the snackbar appears.
                commentText.value = ""
                sheetCommentText.value = ""
                snackbarHostState.showSnackbar("评论成功")
            }

            VideoFeedEffect.NavigateToLogin -> onRequireLogin()
        }
    }
}
