/*
 * Routes IM events into the chat view model for the conversation that is open. Incoming messages
 * for that target are handled directly. Changes to its message list, history expiry, and
 * reconnects while the screen is visible all schedule a load of the latest messages. Connection
 * changes also update the platform reporter and the state's connection and error fields.
 * ConversationsUpdated is ignored.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImConnectionState
import com.garderex.userapp.core.im.ImEvent
import com.garderex.userapp.core.util.AppLog

import kotlinx.coroutines.flow.FlowCollector

internal class ImEventCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<ImEvent> {
    override suspend fun emit(value: ImEvent) {
        when (value) {
            is ImEvent.MessageReceived -> {
                if (viewModel.belongsTo(value.message, viewModel.currentState.target)) {
                    AppLog.d(
                        "ChatIM",
                        "event=message messageId=${value.message.messageId} scene=${value.message.scene.wireValue} targetId=${value.message.targetId}"
                    )
                    viewModel.handleIncomingMessage(value.message)
                }
            }

            is ImEvent.MessagesChanged -> {
                if (
                    value.scene == viewModel.currentState.target.scene &&
                    value.targetId == viewModel.currentState.target.id
                ) {
                    // Only changes made by the current user discard the listed pending messages,
                    // and this happens before the latest load is scheduled.
                    if (value.sourceUserId == viewModel.currentState.currentUser?.id) {
                        value.discardedClientMessageIds.forEach { clientMessageId ->
                            viewModel.discardPendingMessage(clientMessageId)
                        }
                    }
                    viewModel.scheduleLatestLoad()
                }
            }

            // Expiry carries no target, so it schedules a load for whichever conversation is open.
            ImEvent.HistoryExpired -> {
                viewModel.scheduleLatestLoad()
            }

            is ImEvent.ConnectionChanged -> {
                if (
                    viewModel.screenVisible &&
                    value.state == ImConnectionState.CONNECTED &&
                    viewModel.currentState.currentUser != null
                ) {
                    viewModel.scheduleLatestLoad()
                }
                // The reporter is updated on every connection change, even when no load is
                // scheduled.
                viewModel.platformReporter.update(
                    visible = viewModel.screenVisible,
                    accepted = viewModel.customerServiceAccepted,
                    connection = value.state
                )
                viewModel.updateState {
                    copy(
                        connectionState = value.state,
                        error = value.message ?: if (value.state == ImConnectionState.CONNECTED) {
                            null
                        } else {
                            error
                        }
                    )
                }
            }

            is ImEvent.ConversationsUpdated -> Unit
        }
    }
}
