/*
 * Drives a chat screen's state by merging stored and live message history into the message list,
 * loading group details for group chats, and marking the conversation read while the screen is
 * visible. Loads are debounced through scheduleLatestLoad, and a revision counter makes sure only
 * the newest load writes state or reports an error. realtimeMessageIds is passed into merging and
 * pruned once a loaded history contains those ids.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.repository.GroupChatRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class ChatViewModel(
    val imClient: ImClient,
    private val groupChatRepository: GroupChatRepository?
) : MviViewModel<ChatState, ChatEvent, ChatEffect>() {
    /**
     * When true, each finished load of latest messages also marks the current conversation read.
     */
    var screenVisible = false
    private val realtimeMessageIds = mutableSetOf<String>()
    private var latestLoadJob: Job? = null
    /**
     * Bumped at the start of every loadLatest; a load whose revision is no longer current skips
     * its state update and its error.
     */
    private var latestLoadRevision = 0L

    private suspend fun loadGroupMetadata() {
        val target = currentState.target
        // Without a repository, or outside group scene, nothing is loaded; any failure other than
        // cancellation is dropped and state stays as it was.
        val repository = groupChatRepository ?: return
        if (target.scene != ImScene.GROUP) return

        val result = try {
            repository.detail(target.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return
        }
        if (result is ApiResult.Success) {
            updateState { state ->
                val detail = result.data
                // A blank name falls back to the target's name, an owner id of 0 or below becomes
                // null, and for duplicate userIds the last avatar wins.
                state.copy(
                    name = detail.name.ifBlank { target.name },
                    memberCount = detail.members.size,
                    ownerUserId = detail.ownerUserId.takeIf { it > 0L },
                    memberAvatarUrls = detail.members.associate { it.userId to it.avatarUrl }
                )
            }
        }
    }

    private suspend fun loadLatest(showLoading: Boolean) {
        val revision = latestLoadRevision + 1L
        latestLoadRevision = revision
        // Captured before loading so merging can tell which messages were already shown when this
        // load began.
        val existingIds = currentState.messages.mapTo(LinkedHashSet()) { it.messageId }
        if (showLoading) updateState { it.copy(isLoading = true, errorMessage = null) }
        runCatching {
            val durableSnapshot = loadDurableHistory()
            val durableMessages = durableSnapshot?.messages.orEmpty()
            // The live history may fail as long as durable history is available.
            val fetched = try {
                imClient.history(currentState.target, limit = 20)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (durableSnapshot != null) emptyList<ImMessage>() else throw e
            }
            // distinctBy keeps the first copy, so durable entries win: durable a(t=5), b(t=3) plus
            // fetched b, c(t=4) gives b, c, a.
            val history = (durableMessages + fetched).distinctBy { it.messageId }.sortedBy { it.timestamp }
            // A newer load started meanwhile, so this result is discarded.
            if (revision != latestLoadRevision) return
            val sessionSynced = syncCustomerServiceSession(history)
            val visibleHistory = filterVisible(history, currentAccountUserId(), currentState.blockedUserIds)
            updateState { state ->
                val updatedMessages = if (durableSnapshot != null) {
                    mergeRecalledMessages(visibleHistory + state.messages)
                } else {
                    mergeLatestMessages(visibleHistory, state.messages, existingIds, realtimeMessageIds)
                }
                state.copy(
                    messages = updatedMessages,
                    isLoading = false,
                    canLoadOlder = durableSnapshot == null && history.size < 20 || durableSnapshot?.let { !it.hasMore && it.nextTimestamp == null && fetched.size < 20 } == true,
                    nextOlderBeforeTimestamp = durableSnapshot?.nextTimestamp ?: fetched.minOfOrNull { it.timestamp },
                    nextOlderBeforeId = durableSnapshot?.takeIf { it.hasMore }?.nextId,
                    errorMessage = null
                )
            }
            realtimeMessageIds.removeAll(visibleHistory.map { it.messageId }.toSet())
            if (screenVisible) markCurrentConversationRead()
            // History that did not yield a session sync falls back to searching older history.
            if (!sessionSynced) recoverCustomerServiceSessionFromOlderHistory(history)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            if (revision == latestLoadRevision) fail(error.message.toSafeUserMessage("聊天记录加载失败"))
        }
    }

    fun scheduleLatestLoad() {
        // Cancelling the pending job plus the 80 ms delay means three calls within 80 ms run only
        // one load.
        latestLoadJob?.cancel()
        latestLoadJob = launch {
            delay(80)
            loadLatest(showLoading = false)
        }
    }
}
