/*
 * A click handler that asks the chat view model to resend this message, identified by its
 * messageId.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImMessage

private class RetryMessageAction(
    private val viewModel: ChatViewModel,
    private val message: ImMessage,
) : () -> Unit {
    override fun invoke() {
        viewModel.sendEvent(ChatEvent.Retry(message.messageId))
    }
}
