/*
 * Handles a tap on a group invite message.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.im.ImMessage

private class AcceptGroupInviteAction(
    private val isMine: Boolean,
    private val viewModel: ChatViewModel,
    private val message: ImMessage,
    private val inviteMessageState: MutableState<ImMessage?>,
) : () -> Unit {
    override fun invoke() {
        // For your own invite, acceptance is sent straight to the view model. For anyone else's,
        // the message is put in shared state for whoever watches it.
        if (isMine) {
            viewModel.sendEvent(ChatEvent.AcceptGroupInvite(message.messageId))
        } else {
            inviteMessageState.value = message
        }
    }
}
