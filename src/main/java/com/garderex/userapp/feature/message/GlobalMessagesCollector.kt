/*
 * Feeds each session-state emission's recent messages into the chat view model, handling each
 * message for the open conversation only once. Messages are first limited to the current target,
 * then deduplicated through the view model's shared processedGlobalMessages set. That set is
 * pruned once it grows past 200 entries.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImSessionState

import kotlinx.coroutines.flow.FlowCollector

internal class GlobalMessagesCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<ImSessionState> {
    override suspend fun emit(value: ImSessionState) {
        value.recentMessages
            .filter { message -> viewModel.belongsTo(message, viewModel.currentState.target) }
            .filter { message ->
                val identity = viewModel.globalIdentity(message)
                // add returns false for an identity already seen, which drops the message, so
                // repeated emissions of the same list do not handle it again.
                viewModel.processedGlobalMessages.add(identity)
            }
            .forEach { message -> viewModel.handleIncomingMessage(message) }
        // Keep the dedupe set bounded to identities still present in the recent messages.
        if (viewModel.processedGlobalMessages.size > 200) {
            val activeIdentities = value.recentMessages
                .filter { message -> viewModel.belongsTo(message, viewModel.currentState.target) }
                .mapTo(linkedSetOf()) { message -> viewModel.globalIdentity(message) }
            // For example, 230 tracked identities with 50 matching recent messages shrink to at
            // most 50; a pruned message that reappears would be handled again.
            viewModel.processedGlobalMessages.retainAll(activeIdentities)
        }
    }
}
