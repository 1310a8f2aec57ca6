/*
 * Keeps an IM client connected for whichever user the session flow currently reports, and
 * publishes the connection, group membership, conversations and recent messages as one StateFlow.
 * Session changes, returns to the foreground, refresh calls and client events all lead into
 * synchronize or a debounced conversation sync, and these run under one mutex. Two counters,
 * sessionRevision and conversationRevision, let delayed work detect that the session changed or
 * that the conversation list moved on, so it drops its result. Nothing runs until start is called,
 * and stop cancels everything and resets the state. Read timestamps kept locally show a
 * conversation as read until a newer message arrives.
 */
package com.garderex.userapp.core.im

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.repository.GroupChatRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ImSessionCoordinator(
    private val imClient: ImClient,
    private val sessions: Flow<Session?>,
    private val groupChatRepository: GroupChatRepository,
    private val scope: CoroutineScope,
    private val lifecycle: StateFlow<AppLifecycleState> = AppLifecycle.state,
) {
    /**
     * The only writable copy of the published state, and every update replaces it through copy.
     */
    private val _state = MutableStateFlow(ImSessionState())

    val state: StateFlow<ImSessionState> = _state.asStateFlow()

    /**
     * Serializes synchronize, the debounced sync, event handling and both halves of markAsRead, so
     * state updates do not interleave.
     */
    private val mutex = Mutex()

    /**
     * Holds the three collector jobs started by start, so stop can cancel them together.
     */
    private val observers = mutableListOf<Job>()

    /**
     * Maps "wireValue|id" to the last message timestamp the user marked read. For example, if it
     * holds 500, a server list reporting that conversation at 500 with 3 unread is shown with 0;
     * at 600 the entry is dropped and the 3 stays.
     */
    private val readTimestamps = mutableMapOf<String, Long>()

    private var active: Session? = null

    /**
     * Bumped on every session emission and on stop, and captured by launched work so that
     * isCurrent can reject stale results.
     */
    private var sessionRevision = 0L

    /**
     * Bumped whenever conversations may have changed. syncConversations discards a fetched list if
     * this moved during its fetch.
     */
    private var conversationRevision = 0L

    /**
     * Makes repeated start or stop calls no-ops.
     */
    private var started = false

    /**
     * The synchronize launched for the latest session, cancelled when the next session arrives.
     */
    private var sessionJob: Job? = null

    /**
     * The pending debounced sync, replaced on each schedule.
     */
    private var conversationJob: Job? = null

    fun start() {
        if (started) return
        started = true
        observers += observeSessions()
        observers += observeLifecycle()
        observers += observeEvents()
    }

    fun stop() {
        if (!started) return
        started = false
        observers.forEach(Job::cancel)
        observers.clear()
        sessionJob?.cancel()
        sessionJob = null
        conversationJob?.cancel()
        conversationJob = null
        active = null
        // Bumping both counters makes any in-flight synchronize, sync or markAsRead treat itself
        // as stale and skip its writes.
        sessionRevision++
        conversationRevision++
        readTimestamps.clear()
        imClient.disconnect()
        _state.value = ImSessionState()
    }

    /**
     * Does nothing without an active session. The revision is captured now, so a refresh requested
     * before a session switch is dropped.
     */
    fun refresh() {
        val session = active ?: return
        val revision = sessionRevision
        scope.launch { synchronize(session, revision, refreshGroups = true) }
    }

    suspend fun markAsRead(target: ImTarget): Result<Unit> {
        return try {
            // The request is built under the lock and fails with a message when there is no active
            // session. The timestamp is the conversation's lastMessageTimestamp at this moment, or
            // null if the target is not in the list.
            val request = mutex.withLock {
                val session = active ?: return@withLock null
                ReadRequest(
                    session = session,
                    sessionRevision = sessionRevision,
                    conversationRevision = conversationRevision,
                    readTimestamp = _state.value.conversations
                        .firstOrNull { it.id == target.id && it.scene == target.scene }
                        ?.lastMessageTimestamp,
                )
            } ?: return Result.failure(IllegalStateException("消息会话未登录"))
            // The client call runs outside the lock, so events and syncs are not blocked while it
            // is in flight.
            imClient.markAsRead(target)
            mutex.withLock {
                if (!isCurrent(request.session, request.sessionRevision)) return@withLock
                // If an event or another read bumped the counter meanwhile, the local update is
                // skipped, and the sync scheduled below still refreshes the list.
                if (request.conversationRevision != conversationRevision) return@withLock
                // Invalidates any fetch that started before this read, so an older list cannot
                // bring back the unread count.
                conversationRevision++
                request.readTimestamp?.let { readTimestamps[target.toKey()] = it }
                _state.value = _state.value.copy(
                    conversations = _state.value.conversations.map { conversation ->
                        if (
                            request.readTimestamp != null &&
                            conversation.id == target.id &&
                            conversation.scene == target.scene &&
                            conversation.lastMessageTimestamp <= request.readTimestamp
                        ) {
                            // Only conversations whose last message is no newer than the captured
                            // timestamp are cleared. A message that arrived during the call keeps
                            // its count.
                            conversation.copy(unreadCount = 0)
                        } else {
                            conversation
                        }
                    },
                )
            }
            // Resyncs so that the counts reported by the client replace the local guess.
            if (isCurrent(request.session, request.sessionRevision)) scheduleConversationSync()
            Result.success(Unit)
        } catch (throwable: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into Result.failure.
            throw throwable
        } catch (throwable: Throwable) {
            AppLog.e("GlobalIM", "mark-read-failed scene=${target.scene.wireValue} targetId=${target.id}", throwable)
            Result.failure(throwable)
        }
    }

    /**
     * Each distinct session resets the revisions and watermarks and cancels pending work before a
     * new synchronize is launched.
     */
    private fun observeSessions(): Job {
        return scope.launch {
            sessions.distinctUntilChanged().collect { session ->
                val previousUserId = active?.userId
                active = session
                sessionRevision++
                conversationRevision++
                readTimestamps.clear()
                val revision = sessionRevision
                sessionJob?.cancel()
                sessionJob = null
                conversationJob?.cancel()
                // Logout disconnects the client and empties the state.
                if (session == null) {
                    imClient.disconnect()
                    _state.value = ImSessionState()
                    return@collect
                }
                // The client disconnects only when switching between two different users. The same
                // user emitting again keeps the connection.
                if (previousUserId != null && previousUserId != session.userId) {
                    imClient.disconnect()
                }
                // Groups, conversations and messages of the previous user are dropped, and the
                // client's current connection state is kept.
                _state.value = ImSessionState(
                    userId = session.userId,
                    connectionState = imClient.connectionState.value,
                )
                // Runs in its own job so the collector stays free, and the next emission can
                // cancel it.
                sessionJob = scope.launch { synchronize(session, revision, refreshGroups = true) }
            }
        }
    }

    private fun observeLifecycle(): Job {
        return scope.launch {
            // Seeded with the current value, so the StateFlow's initial replay does not count as
            // entering the foreground.
            var previous = lifecycle.value
            lifecycle.collect { current ->
                if (current == AppLifecycleState.FOREGROUND && previous != AppLifecycleState.FOREGROUND) {
                    // Runs inline in the collector, so later lifecycle changes wait until this
                    // sync finishes.
                    active?.let { synchronize(it, sessionRevision, refreshGroups = true) }
                }
                previous = current
            }
        }
    }

    private fun observeEvents(): Job {
        return scope.launch {
            imClient.events.collect { event ->
                mutex.withLock {
                    // Events tagged with another user's peer id are ignored. Untagged events
                    // always apply.
                    if (!event.belongsTo(active)) return@withLock
                    when (event) {
                        is ImEvent.ConversationsUpdated -> {
                            // The pushed list replaces state and invalidates any fetch in progress
                            // that would overwrite it with older data.
                            conversationRevision++
                            _state.value = _state.value.copy(
                                conversations = event.conversations.applyReadWatermarks(),
                                conversationsLoaded = true,
                                error = null,
                            )
                        }
                        is ImEvent.ConnectionChanged -> {
                            AppLog.d("GlobalIM", "connection=${event.state} detail=${event.message.orEmpty()}")
                            // With no event message, CONNECTED clears the previous error and other
                            // states keep it. For example, with error "x", DISCONNECTED leaves "x"
                            // and CONNECTED gives null.
                            _state.value = _state.value.copy(
                                connectionState = event.state,
                                error = event.message ?: _state.value.error.takeUnless {
                                    event.state == ImConnectionState.CONNECTED
                                },
                            )
                            if (event.state == ImConnectionState.CONNECTED) scheduleConversationSync()
                        }
                        is ImEvent.MessageReceived -> {
                            conversationRevision++
                            val messages = _state.value.recentMessages.upsert(event.message)
                            // The last element is the stored copy of this message. Unless that
                            // copy is recalled, the target's watermark is dropped so the new
                            // unread count shows.
                            if (!messages.last().recalled) {
                                readTimestamps.remove(event.message.targetKey())
                            }
                            AppLog.d(
                                "GlobalIM",
                                "messageId=${event.message.messageId} scene=${event.message.scene.wireValue} " +
                                    "targetId=${event.message.targetId} senderId=${event.message.senderId}",
                            )
                            _state.value = _state.value.copy(recentMessages = messages)
                            scheduleConversationSync()
                        }
                        is ImEvent.MessagesChanged -> {
                            // These events carry no data, so they only invalidate and resync.
                            conversationRevision++
                            scheduleConversationSync()
                        }
                        ImEvent.HistoryExpired -> {
                            conversationRevision++
                            scheduleConversationSync()
                        }
                    }
                }
            }
        }
    }

    /**
     * Connects the client, optionally reloads groups and adjusts subscriptions, then syncs
     * conversations, all under the lock. isCurrent is rechecked after each suspending step because
     * the session can change meanwhile. Every caller here passes refreshGroups as true.
     */
    private suspend fun synchronize(session: Session, revision: Long, refreshGroups: Boolean) {
        mutex.withLock {
            if (!isCurrent(session, revision)) return@withLock
            try {
                AppLog.d("GlobalIM", "connect-start userId=${session.userId}")
                imClient.connect(session.toImUser())
                AppLog.d("GlobalIM", "connect-return userId=${session.userId} state=${imClient.connectionState.value}")
                if (!isCurrent(session, revision)) return@withLock
                var error: String? = null
                if (refreshGroups) {
                    val previousGroups = _state.value.groupsByCode
                    var groups = previousGroups
                    var groupsLoaded = _state.value.groupsLoaded
                    when (val response = groupChatRepository.listForUser(session.userId)) {
                        is ApiResult.Success -> {
                            // Keeps only groups the user is still in, keyed by chatCode. On
                            // failure the previous groups and groupsLoaded stay, and only the
                            // error is recorded.
                            groups = response.data
                                .filter { it.isInGroup }
                                .associateBy { it.chatCode }
                            groupsLoaded = true
                        }
                        is ApiResult.Error -> {
                            error = response.message
                        }
                        else -> {
                            error = "群聊加载失败，请稍后重试"
                        }
                    }
                    // After a failed load, groups equals previousGroups, so nothing is
                    // unsubscribed.
                    val removedCodes = previousGroups.keys - groups.keys
                    if (removedCodes.isNotEmpty()) imClient.unsubscribeGroups(removedCodes.toList())
                    // The full set is subscribed each time, not only the additions.
                    imClient.subscribeGroups(groups.keys.toList())
                    if (!isCurrent(session, revision)) return@withLock
                    _state.value = _state.value.copy(
                        groupsByCode = groups,
                        groupsLoaded = groupsLoaded,
                    )
                } else {
                    imClient.subscribeGroups(_state.value.groupsByCode.keys.toList())
                }
                syncConversations(session, revision)
                // A group loading error is shown after the conversation sync has cleared the previous one.
                if (error != null && isCurrent(session, revision)) {
                    _state.value = _state.value.copy(error = error)
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                AppLog.e("GlobalIM", "connect-or-sync-failed userId=${session.userId} state=${imClient.connectionState.value}", throwable)
                // A failure from a superseded session is logged but not shown.
                if (isCurrent(session, revision)) {
                    _state.value = _state.value.copy(
                        connectionState = imClient.connectionState.value,
                        error = throwable.message.toSafeUserMessage("消息服务连接失败"),
                    )
                }
            }
        }
    }

    /**
     * Debounces syncs. Each call cancels the pending job, so a burst of events closer together
     * than 120 ms produces one sync 120 ms after the last one. When called under the lock from
     * observeEvents, the launched job waits for that lock and does not deadlock.
     */
    private fun scheduleConversationSync() {
        val session = active ?: return
        val revision = sessionRevision
        conversationJob?.cancel()
        conversationJob = scope.launch {
            delay(CONVERSATION_SYNC_DEBOUNCE_MILLIS)
            mutex.withLock {
                if (!isCurrent(session, revision)) return@withLock
                // Skipped while the client is not connected. The CONNECTED event schedules a sync
                // anyway.
                if (imClient.connectionState.value != ImConnectionState.CONNECTED) return@withLock
                imClient.subscribeGroups(_state.value.groupsByCode.keys.toList())
                syncConversations(session, revision)
            }
        }
    }

    /**
     * Both callers hold the mutex. The counter is captured before the suspending fetch, and the
     * result is applied only if neither revision moved.
     */
    private suspend fun syncConversations(session: Session, revision: Long) {
        val conversationVersion = conversationRevision
        val conversations = imClient.latestConversations()
        if (isCurrent(session, revision) && conversationVersion == conversationRevision) {
            _state.value = _state.value.copy(
                connectionState = imClient.connectionState.value,
                conversations = conversations.applyReadWatermarks(),
                conversationsLoaded = true,
                error = null,
            )
        }
    }

    private fun isCurrent(session: Session, revision: Long): Boolean {
        // Both the counter and the user must match. For example, work for user A captured at
        // revision 3 fails once a switch to B sets the revision to 4.
        return revision == sessionRevision && active?.userId == session.userId
    }

    private fun ImEvent.belongsTo(session: Session?): Boolean {
        val sourceUserId = sourceUserId ?: return true
        return session != null && sourceUserId == buildImPeerId(session.userId)
    }

    /**
     * The peer id comes from buildImPeerId, the same id that belongsTo compares event sources
     * against.
     */
    private fun Session.toImUser(): ImUser {
        return ImUser(
            buildImPeerId(userId),
            userId.toString(),
            nickName,
            null,
            phone,
        )
    }

    /**
     * Replaces any message with the same identity and moves it to the end. A stored recalled copy
     * wins over a non-recalled duplicate, so a late redelivery cannot undo a recall. With 100
     * messages stored, a new one drops the oldest.
     */
    private fun List<ImMessage>.upsert(message: ImMessage): List<ImMessage> {
        val key = message.identity()
        val existing = firstOrNull { it.identity() == key }
        val replacement = if (existing?.recalled == true && !message.recalled) existing else message
        return filterNot { it.identity() == key }
            .plus(replacement)
            .takeLast(RECENT_MESSAGE_LIMIT)
    }

    private fun ImMessage.identity(): String {
        // Falls back to sender, timestamp and type when messageId is blank.
        return "$scene|$targetId|${messageId.ifBlank { "$senderId|$timestamp|$type" }}"
    }

    /**
     * Uses the same "wireValue|id" format as applyReadWatermarks, so a watermark set from a target
     * is removed by a message to that target.
     */
    private fun ImTarget.toKey(): String = "${scene.wireValue}|$id"

    private fun ImMessage.targetKey(): String = "${scene.wireValue}|$targetId"

    /**
     * Also removes stale watermarks from readTimestamps, so it must run under the mutex, as both
     * callers do.
     */
    private fun List<ImConversation>.applyReadWatermarks(): List<ImConversation> {
        return map { conversation ->
            val readTimestamp = readTimestamps["${conversation.scene.wireValue}|${conversation.id}"] ?: return@map conversation
            if (conversation.lastMessageTimestamp > readTimestamp) {
                readTimestamps.remove("${conversation.scene.wireValue}|${conversation.id}")
                conversation
            } else {
                conversation.copy(unreadCount = 0)
            }
        }
    }

    /**
     * A snapshot taken under the lock that lets the second step detect changes made during the
     * client call.
     */
    private data class ReadRequest(
        val session: Session,
        val sessionRevision: Long,
        val conversationRevision: Long,
        val readTimestamp: Long?,
    )

    private companion object {
        /**
         * Caps recentMessages, and upsert keeps only the newest entries.
         */
        const val RECENT_MESSAGE_LIMIT = 100

        const val CONVERSATION_SYNC_DEBOUNCE_MILLIS = 120L
    }
}
