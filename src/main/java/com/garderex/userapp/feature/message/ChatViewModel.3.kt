/*
 * Drives a chat screen's state by merging two message streams into one message list: the IM
 * client's events and the optional session coordinator's conversation events. Both streams route
 * incoming messages through handleIncomingMessage, while connection and status changes trigger a
 * quiet reload of the latest messages. On creation the observers start first, then refresh loads
 * the profile, the block list and group data before subscribing and loading history.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImEvent
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImSessionCoordinator
import com.garderex.userapp.core.im.ImSessionEvent
import com.garderex.userapp.core.im.ImUser
import com.garderex.userapp.core.im.buildImPeerId
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.repository.ContentSafetyRepository
import com.garderex.userapp.domain.repository.UserRepository
import java.util.concurrent.CancellationException

/**
 * Both nullable dependencies are optional: without a content-safety repository the block list is
 * empty, and without a session coordinator only the IM client's events are observed.
 */
class ChatViewModel(
    initialState: ChatState,
    private val imClient: ImClient,
    private val userRepository: UserRepository,
    private val contentSafetyRepository: ContentSafetyRepository?,
    private val sessionCoordinator: ImSessionCoordinator?
) : MviViewModel<ChatState, ChatEvent, ChatEffect>(initialState) {
    /**
     * Read-marking on arrival happens only while this flag is true.
     */
    private var screenVisible = false

    // Ids of messages that arrived over the realtime connection.
    private val realtimeMessageIds = mutableSetOf<String>()

    /**
     * The collectors are launched before refresh so realtime events that arrive while the profile
     * loads are still handled.
     */
    init {
        observeImEvents()
        observeGlobalMessages()
        refresh()
    }

    private fun observeImEvents() {
        launch {
            imClient.events.collect { event ->
                when (event) {
                    is ImEvent.MessageReceived -> handleIncomingMessage(event.message)
                    is ImEvent.MessageSent -> {
                        appendOrReplace(event.message)
                        // Read-marking runs in its own coroutine so the event collector keeps
                        // draining events.
                        if (screenVisible) launch { markCurrentConversationRead() }
                    }

                    is ImEvent.MessageFailed -> fail(event.reason)
                    // Reconnects and disconnects reload the latest page without a loading
                    // indicator.
                    ImEvent.Connected,
                    ImEvent.Disconnected -> loadLatest(showLoading = false)
                    is ImEvent.Unread,
                    is ImEvent.ConversationRead -> markCurrentConversationRead()
                }
            }
        }
    }

    private fun observeGlobalMessages() {
        val coordinator = sessionCoordinator ?: return
        launch {
            coordinator.conversationEvents.collect { event ->
                when (event) {
                    is ImSessionEvent.Message -> handleIncomingMessage(event.message)
                    is ImSessionEvent.ConversationChanged,
                    is ImSessionEvent.Receipt,
                    is ImSessionEvent.Unread,
                    is ImSessionEvent.Connected,
                    is ImSessionEvent.Disconnected -> loadLatest(showLoading = false)
                }
            }
        }
    }

    private fun handleIncomingMessage(message: ImMessage) {
        // Blank ids are not recorded, since they cannot identify a message.
        if (message.messageId.isNotBlank()) {
            realtimeMessageIds.add(message.messageId)
        }
        // A message that removes the current account from the group closes the chat instead of being shown.
        val reason = groupRemovalReason(message, currentAccountUserId())
        if (reason != null) {
            // State clearing runs in the background while the effect is sent at once, and the
            // return skips both appending and read-marking.
            launch { clearGroupImState(imClient, currentState.target.id) }
            sendEffect(ChatEffect.GroupUnavailable(reason.userMessage))
            return
        }
        appendOrReplace(message)
        AppLog.d(
            "ChatIM",
            "reduce=message messageId=${message.messageId} messages=${currentState.messages.size}"
        )
        if (screenVisible) {
            launch { markCurrentConversationRead() }
        }
    }

    private fun refresh() {
        val current = currentState
        // A refresh already in flight is skipped only once a user is known. The first load, with
        // loading set but no user yet, still proceeds.
        if (current.loading && current.currentUser != null) return
        updateState { it.copy(loading = true, errorMessage = null) }
        launch {
            try {
                when (val result = userRepository.getProfile()) {
                    is ApiResult.Success -> {
                        val profile = result.data
                        val currentUser = ImUser(
                            buildImPeerId(profile.id),
                            profile.id.toString(),
                            profile.nickname,
                            profile.avatarUrl,
                            profile.phone
                        )
                        val blockedUserIds = contentSafetyRepository?.blockedUserIds(profile.id) ?: emptySet()
                        // Filtering the latest messages rather than the earlier snapshot keeps
                        // messages that arrived during the profile request, re-filtered against
                        // the account id and the new block list.
                        updateState { latest ->
                            latest.copy(
                                currentUser = currentUser,
                                blockedUserIds = blockedUserIds,
                                messages = latest.messages.filterVisible(profile.id, blockedUserIds)
                            )
                        }
                        // Order matters here: group data comes first, then the global connection,
                        // then the group subscription for group chats only, and only then the
                        // history load.
                        loadGroupMetadata()
                        awaitGlobalConnection()
                        if (currentState.target.scene == ImScene.GROUP) {
                            imClient.subscribeGroups(listOf(currentState.target.id))
                        }
                        loadLatest(showLoading = false)
                    }

                    is ApiResult.Error -> fail(result.message)
                    is ApiResult.NetworkError -> fail("用户信息加载失败")
                    else -> fail("用户信息加载失败")
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine ends instead of showing an
                // error.
                throw error
            } catch (error: Throwable) {
                // Any other failure shows a user-safe message, with fixed fallback text when the
                // error has none.
                fail(error.message.toSafeUserMessage("消息服务连接失败"))
            }
        }
    }

}
