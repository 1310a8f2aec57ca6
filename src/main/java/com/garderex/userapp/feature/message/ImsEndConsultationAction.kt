/*
 * Closes the consultation that the caller recorded as expected. It hides the confirm dialog on
 * success and records the error text on failure.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.im.ims.ImsSessionController
import com.garderex.userapp.core.im.ims.ImsSessionState

import java.util.concurrent.CancellationException

internal suspend fun runEndConsultationAction(
    controller: ImsSessionController,
    expectedSession: MutableState<ImsSessionState>,
    showConfirm: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Busy is never set true here, only cleared in finally, so the caller sets it before calling.
    try {
        controller.close(expectedSession.value)
        // The confirm dialog stays open when closing fails.
        showConfirm.value = false
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (exception: Exception) {
        error.value = exception.message ?: "结束咨询失败，请重试"
    } finally {
        busy.value = false
    }
}
