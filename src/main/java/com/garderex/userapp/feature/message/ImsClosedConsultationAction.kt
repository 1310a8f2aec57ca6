/*
 * Submits a rating or reopens the consultation through the session controller. Busy, error and
 * pending-action state go into Compose holders that the caller owns and shows.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.im.ims.ImsSessionController

import java.util.concurrent.CancellationException

internal suspend fun runClosedConsultationAction(
    rating: Boolean,
    controller: ImsSessionController,
    onNotice: (String) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    score: MutableState<Int>,
    comment: MutableState<String>,
    action: MutableState<String?>,
) {
    busy.value = true
    error.value = null
    try {
        // The same flag that picks the call also picks the success notice and the fallback error
        // text.
        if (rating) controller.evaluate(score.value, comment.value)
        else controller.reopen()
        // The pending action clears only after the controller call succeeds, so on failure it
        // stays set for a retry.
        action.value = null
        if (rating) onNotice("感谢您的评价")
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        throw cancellation
    } catch (exception: Exception) {
        error.value = exception.message ?: if (rating) "评价提交失败，请重试" else "暂时无法重新咨询，请重试"
    } finally {
        busy.value = false
    }
}
