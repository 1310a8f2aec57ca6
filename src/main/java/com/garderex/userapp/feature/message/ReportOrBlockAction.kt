/*
 * A click handler that marks a message as the target of a report or block action, but only when
 * the rule allows it.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.normalizeImUserId
import com.garderex.userapp.domain.model.canReportOrBlockUser

private class ReportOrBlockAction(
    private val message: ImMessage,
    private val stateDelegate: State<ChatState>,
    private val actionMessageState: MutableState<ImMessage?>,
) : () -> Unit {
    override fun invoke() {
        // A missing or unnormalizable id on either side becomes 0L before the permission check.
        val currentUserId = normalizeImUserId(stateDelegate.value.currentUser?.id) ?: 0L
        val peerId = normalizeImUserId(message.senderId) ?: 0L
        if (canReportOrBlockUser(currentUserId, peerId)) {
            // When the check fails, the click has no effect.
            actionMessageState.value = message
        }
    }
}
