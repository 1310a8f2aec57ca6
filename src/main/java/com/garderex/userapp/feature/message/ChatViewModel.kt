/*
 * Helpers for the chat screen, each computed only from the target, message or ids passed in, with
 * no shared state. Customer-service platform status travels as a text message starting with
 * CUSTOMER_SERVICE_PLATFORM_STATUS_PREFIX: customerServicePlatformStatusText builds one, and
 * isCustomerServicePlatformProbe recognises it so that filterVisible keeps it out of the list.
 */
package com.garderex.userapp.feature.message

import androidx.lifecycle.viewModelScope
import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImConnectionState
import com.garderex.userapp.core.im.ImEvent
import com.garderex.userapp.core.im.ImMediaFile
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageDiscardedException
import com.garderex.userapp.core.im.ImMessageStatus
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImSessionCoordinator
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.ImUser
import com.garderex.userapp.core.im.buildImPeerId
import com.garderex.userapp.core.im.canRetry
import com.garderex.userapp.core.im.ims.ImsImClient
import com.garderex.userapp.core.im.ims.ImsSessionController
import com.garderex.userapp.core.im.normalizeImUserId
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.platform.VideoPicker
import com.garderex.userapp.core.ui.emoji.BeiXiaoBaoEmoji
import com.garderex.userapp.core.ui.emoji.toImPayload
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.ReportTargetType
import com.garderex.userapp.domain.model.canReportOrBlockUser
import com.garderex.userapp.domain.repository.ConsultationHours
import com.garderex.userapp.domain.repository.ContentSafetyRepository
import com.garderex.userapp.domain.repository.CustomerBusinessRepository
import com.garderex.userapp.domain.repository.CustomerServiceHistory
import com.garderex.userapp.domain.repository.CustomerServiceRepository
import com.garderex.userapp.domain.repository.GroupChatRepository
import com.garderex.userapp.domain.repository.LegacyCustomerRepository
import com.garderex.userapp.domain.repository.UserRepository
import java.util.UUID
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import userapp.shared.generated.resources.Res

const val CUSTOMER_SERVICE_PLATFORM_ID = "kmp_app"

const val CUSTOMER_SERVICE_PLATFORM_STATUS_PREFIX = "@@SB_CS_PLATFORM_V1@@"

fun chatScreenTitle(
    target: ImTarget,
    groupName: String?,
    groupMemberCount: Int?
): String {
    if (target.scene == ImScene.CUSTOMER_SERVICE) {
        // Example: a name "X客服 " trims and drops the suffix to "X", giving "X客服"; a blank name or
        // one that is just "客服" gives plain "客服".
        val tenantName = target.name
            .trim()
            .removeSuffix("客服")
            .takeIf(String::isNotBlank)
        return tenantName?.let { "${it}客服" } ?: "客服"
    }
    val fallback = when (target.scene) {
        ImScene.GROUP -> "群聊"
        else -> "私聊"
    }
    val name = groupName
        ?.takeIf(String::isNotBlank)
        ?: target.name.takeIf(String::isNotBlank)
        ?: fallback
    if (target.scene != ImScene.GROUP || groupMemberCount == null) return name
    // A trailing "(n)" is stripped before the count is appended, so a group named "Team(3)" with 5
    // members shows "Team(5)", not "Team(3)(5)".
    return "${name.replace(Regex("\\(\\d+\\)$"), "")}($groupMemberCount)"
}

fun isGroupOwnerSender(
    senderId: String,
    groupOwnerUserId: Long?
): Boolean = groupOwnerUserId != null &&
    normalizeImUserId(senderId) == groupOwnerUserId

fun resolveGroupInviteAction(
    message: ImMessage,
    currentUserId: Long
): GroupInviteAction {
    val inviterId = normalizeImUserId(message.customPayload["inviterId"])
        ?: normalizeImUserId(message.customPayload["ownerId"])
        ?: normalizeImUserId(message.senderId)
    val inviteeId = normalizeImUserId(message.customPayload["inviteeId"])
    // The inviter, which falls back to the sender, gets OPEN_GROUP; when an invitee is named,
    // anyone else gets INVALID_RECIPIENT; with no invitee named, every other user gets ACCEPT.
    return when {
        inviterId != null && currentUserId == inviterId -> GroupInviteAction.OPEN_GROUP
        inviteeId != null && currentUserId != inviteeId -> GroupInviteAction.INVALID_RECIPIENT
        else -> GroupInviteAction.ACCEPT
    }
}

internal fun List<ImMessage>.filterVisible(
    accountUserId: Long,
    blockedUserIds: Set<Long>
): List<ImMessage> = filter { message ->
    val senderId = normalizeImUserId(message.senderId)
    !message.isCustomerServicePlatformProbe() &&
        !message.messageId.startsWith("cs-event-") &&
        (senderId == null || senderId == accountUserId || senderId !in blockedUserIds)
}

fun ImMessage.isCustomerServicePlatformProbe(): Boolean =
    scene == ImScene.CUSTOMER_SERVICE &&
        type == ImMessageType.TEXT &&
        text.startsWith(CUSTOMER_SERVICE_PLATFORM_STATUS_PREFIX)

fun ImMessage.customerServiceSessionAccepted(): Boolean? {
    if (scene != ImScene.CUSTOMER_SERVICE || type != ImMessageType.SYSTEM) {
        return null
    }
    // null means the message carries no session state.
    return when (customType) {
        "CS_ACCEPT", "CS_TRANSFER" -> true
        "CS_END" -> false
        else -> null
    }
}

fun customerServicePlatformStatusText(): String =
    CUSTOMER_SERVICE_PLATFORM_STATUS_PREFIX +
        """{"platform":"$CUSTOMER_SERVICE_PLATFORM_ID"}"""

/*
 * Drives one chat conversation by turning ChatEvent inputs into ChatState updates through
 * MviViewModel. Construction starts observing IM events and global messages and then refreshes the
 * conversation. For a customer-service chat with a customer-service repository, it also runs a
 * loop once a second that keeps a consultation-hours text current while the screen is visible.
 * handleEvent first drops composer-changing events when consultation input is not allowed, then
 * routes each event either to a direct state update or to the helpers for sending, media picking,
 * retry and moderation. Visibility changes feed the platform reporter and, once a current user
 * exists, schedule a latest-message load.
 */

class ChatViewModel(
    target: ImTarget,
    internal val imClient: ImClient,
    private val userRepository: UserRepository,
    private val imagePicker: ImagePicker = ImagePicker(),
    private val videoPicker: VideoPicker = VideoPicker(),
    private val contentSafetyRepository: ContentSafetyRepository? = null,
    private val groupChatRepository: GroupChatRepository? = null,
    private val sessionCoordinator: ImSessionCoordinator? = null,
    private val customerServiceRepository: CustomerServiceRepository? = null,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    val customerBusinessRepository: CustomerBusinessRepository? = null,
    val legacyCustomerRepository: LegacyCustomerRepository? = null,
) : MviViewModel<ChatState, ChatEvent, ChatEffect>(ChatState(target), dispatchers) {
    /**
     * Non-null only when the client is an ImsImClient and the target scene is CUSTOMER_SERVICE;
     * every other chat gets null here.
     */
    val imsSession = (imClient as? ImsImClient)
        .takeIf { target.scene == ImScene.CUSTOMER_SERVICE }
        ?.let { ImsSessionController(it, target) }
    /**
     * Built once per instance from the current time plus a random long, for example "1700-42", so
     * two instances created in the same millisecond still differ.
     */
    private val clientInstanceId = "${currentTimeMillis()}-${Random.nextLong()}"
    private val pendingMedia = mutableMapOf<String, PendingMedia>()
    private val pendingBeiXiaoBaoEmojis = mutableMapOf<String, BeiXiaoBaoEmoji>()
    private var readFailureShown = false
    private var mediaSendActive = false
    internal var screenVisible = false
    private var temporaryId = 0L
    internal var customerServiceAccepted = false
    private var customerServiceSessionEventId: String? = null
    private var customerServiceSessionEventTimestamp = Long.MIN_VALUE
    internal var customerServiceSessionHistoryScanned = false
    private var customerServiceSessionLookupJob: Job? = null
    /**
     * The current user is read through a lambda on each use, so the reporter sees the latest state
     * rather than the user at construction time; it runs in viewModelScope.
     */
    internal val platformReporter = CustomerServicePlatformReporter(
        target = target,
        client = imClient,
        scope = viewModelScope,
        user = { currentState.currentUser },
    )
    /**
     * linkedSetOf keeps insertion order, so the oldest entries come first when iterating.
     */
    internal val processedGlobalMessages = linkedSetOf<String>()
    private val realtimeMessageIds = linkedSetOf<String>()
    private var latestLoadJob: Job? = null
    private var latestLoadRevision = 0L

    init {
        observeImEvents()
        observeGlobalMessages()
        refresh()
        // The hours loop starts only for customer-service chats that were given a repository;
        // otherwise hoursText is never updated here.
        if (target.scene == ImScene.CUSTOMER_SERVICE && customerServiceRepository != null) {
            launch {
                var cachedHours: ConsultationHours? = null
                var refreshTimer = TimeSource.Monotonic.markNow()
                var wasVisible = false
                // Runs until viewModelScope is cancelled, which interrupts the delay at the end of
                // each pass.
                while (true) {
                    if (screenVisible) {
                        // 刚变为可见或距上次请求超过 60s 时才请求接口，其余时间用单调时钟
                        // 增量推算服务器当前时间（服务器时间 + 单调时钟已流逝 ms）。
                        if (!wasVisible || refreshTimer.elapsedNow().inWholeSeconds >= 60L) {
                            // A failed request leaves null, which clears the cached hours, and the
                            // timer is reset either way, so the next fetch waits another 60
                            // seconds.
                            cachedHours = (customerServiceRepository.hours() as? ApiResult.Success)?.data
                            refreshTimer = TimeSource.Monotonic.markNow()
                        }
                        val baseServerTime:kotlin.Long = cachedHours?.serverTime ?: 0L
                        val elapsed:kotlin.Long = refreshTimer.elapsedNow().inWholeMilliseconds
                        // Example: serverTime 1_000_000 with 2_500 ms elapsed since the fetch
                        // gives 1_002_500; with no cached hours the base is 0 and the text below
                        // is empty.
                        val estimatedServerTime:kotlin.Long = baseServerTime + elapsed
                        val hoursText:kotlin.String = cachedHours?.displayText(estimatedServerTime) ?: ""

                        updateState { it.copy(consultationHoursText = hoursText) }
                    }
                    // Recorded after the check, so a hidden-to-visible transition sees wasVisible
                    // false and fetches on that same pass.
                    wasVisible = screenVisible
                    delay(1.seconds)
                }
            }
        }
    }

    override fun handleEvent(event: ChatEvent) {
        // Checked before dispatch, so a blocked composer event changes no state at all.
        if (event.changesComposer() && !allowConsultationInput()) return
        when (event) {
            is ChatEvent.ScreenVisibilityChanged -> {
                screenVisible = event.visible
                platformReporter.update(screenVisible, customerServiceAccepted, imClient.connectionState.value)
                if (event.visible && currentState.currentUser != null) scheduleLatestLoad()
            }
            ChatEvent.Refresh -> refresh()
            ChatEvent.LoadOlder -> loadOlder()
            is ChatEvent.InputChanged -> updateState {
                it.copy(
                    input = event.value.take(MAX_MESSAGE_LENGTH),
                )
            }
            ChatEvent.Send -> send(currentState.input)
            ChatEvent.ToggleEmoji -> toggleEmojiPanel()
            // MORE closes to NONE; any other panel, including the emoji panel, switches to MORE.
            ChatEvent.ToggleMore -> updateState {
                it.copy(
                    composerPanel = if (it.composerPanel == ChatComposerPanel.MORE) ChatComposerPanel.NONE else ChatComposerPanel.MORE,
                )
            }
            ChatEvent.CloseComposerPanel -> updateState { it.copy(composerPanel = ChatComposerPanel.NONE) }
            is ChatEvent.EmojiSelected -> updateState {
                // The emoji is appended before truncating, so with the input at 3000 characters
                // the emoji is dropped, and at 2999 it may be cut partway.
                it.copy(input = (it.input + event.emoji).take(MAX_MESSAGE_LENGTH))
            }
            is ChatEvent.BeiXiaoBaoEmojiSelected -> sendBeiXiaoBaoEmoji(event.emoji)
            ChatEvent.PickImage -> pickImage()
            ChatEvent.PickVideo -> pickVideo()
            is ChatEvent.Retry -> retry(event.messageId)
            is ChatEvent.ReportMessage -> reportMessage(event.messageId)
            is ChatEvent.BlockMessageSender -> blockMessageSender(event.messageId)
            is ChatEvent.AcceptGroupInvite -> acceptGroupInvite(event.messageId)
        }
    }

    private companion object {
        const val CUSTOMER_SERVICE_SESSION_LOOKBACK_PAGES = 20
        const val CUSTOMER_SERVICE_SESSION_LOOKBACK_PAGE_SIZE = 50
        const val GLOBAL_MESSAGE_TRACKING_LIMIT = 200
        const val HISTORY_PAGE_SIZE = 20
        const val IM_CONNECTION_WAIT_MILLIS = 30_000L
        const val LATEST_LOAD_DEBOUNCE_MILLIS = 80L
        /**
         * 10 * 1024 * 1024 = 10_485_760 bytes.
         */
        const val MAX_IMAGE_BYTES = 10 * 1024 * 1024
        const val MAX_MESSAGE_LENGTH = 3000
        /**
         * 25 * 1024 * 1024 = 26_214_400 bytes.
         */
        const val MAX_VIDEO_BYTES = 25 * 1024 * 1024
        /**
         * When no durable history is used, a page shorter than this ends paging, so 12 returned
         * messages mean all history is loaded.
         */
        private const val HistoryPageSize = 20
        /**
         * Upper bound, 30 seconds, for awaitGlobalConnection.
         */
        private const val SEND_GATE_TIMEOUT_MILLIS = 30_000L
        /**
         * Serves both as the page size for loading history and as the full-page threshold that
         * triggers the older lookup.
         */
        const val ChatDefaultMessageLimit = 20
    }


    /*
     * Drives a chat screen's state by merging two message streams into one message list: the IM
     * client's events and the optional session coordinator's session state. Both streams route
     * incoming messages through handleIncomingMessage, while connection and status changes trigger a
     * quiet reload of the latest messages.
     */
    private fun observeImEvents() {
        launch { imClient.events.collect(ImEventCollector(this@ChatViewModel)) }
    }

    private fun observeGlobalMessages() {
        val coordinator = sessionCoordinator ?: return
        launch { collectGlobalMessages(coordinator) }
    }

    internal fun handleIncomingMessage(message: ImMessage) {
        // Blank ids are not recorded, since they cannot identify a message.
        if (message.messageId.isNotBlank()) {
            realtimeMessageIds.add(message.messageId)
        }
        // A message that removes the current account from the group closes the chat instead of being shown.
        val reason = message.groupRemovalReason(currentAccountUserId())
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
        updateState { it.copy(loading = true, error = null) }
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

    /*
     * Drives a chat screen's state by merging stored and live message history into the message list,
     * loading group details for group chats, and marking the conversation read while the screen is
     * visible. Loads are debounced through scheduleLatestLoad, and a revision counter makes sure only
     * the newest load writes state or reports an error. realtimeMessageIds is passed into merging and
     * pruned once a loaded history contains those ids.
     */
    /**
     * When true, each finished load of latest messages also marks the current conversation read.
     */
    /**
     * Bumped at the start of every loadLatest; a load whose revision is no longer current skips
     * its state update and its error.
     */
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
                    groupName = detail.name.ifBlank { target.name },
                    groupMemberCount = detail.members.size,
                    groupOwnerUserId = detail.ownerUserId.takeIf { it > 0L },
                    groupMemberAvatarUrls = detail.members.associate { it.userId to it.avatarUrl }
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
        if (showLoading) updateState { it.copy(loading = true, error = null) }
        runCatching {
            val durableSnapshot = loadDurableHistory()
            val durableMessages = durableSnapshot?.messages.orEmpty()
            // The live history may fail as long as durable history is available.
            val fetched = try {
                imClient.history(currentState.target, limit = HISTORY_PAGE_SIZE)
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
            val visibleHistory = history.filterVisible(currentAccountUserId(), currentState.blockedUserIds)
            updateState { state ->
                val updatedMessages = if (durableSnapshot != null) {
                    mergeRecalledMessages(visibleHistory + state.messages)
                } else {
                    mergeLatestMessages(visibleHistory, state.messages, existingIds, realtimeMessageIds)
                }
                state.copy(
                    messages = updatedMessages,
                    loading = false,
                    allHistoryLoaded = durableSnapshot == null && history.size < HISTORY_PAGE_SIZE || durableSnapshot?.let { !it.hasMore && it.nextTimestamp == null && fetched.size < HISTORY_PAGE_SIZE } == true,
                    historyCursorTimestamp = durableSnapshot?.nextTimestamp ?: fetched.minOfOrNull { it.timestamp },
                    historyCursorId = durableSnapshot?.takeIf { it.hasMore }?.nextId,
                    error = null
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
            delay(LATEST_LOAD_DEBOUNCE_MILLIS)
            loadLatest(showLoading = false)
        }
    }

    /*
     * Drives a chat screen: it marks the open conversation read, pages in older history and sends text
     * messages optimistically. Older pages come from the customer-service repository when it has
     * durable history, and otherwise from the IM client. Each page is filtered, placed in front of the
     * current messages and used to move the paging cursor kept in state. Sending first checks the
     * consultation session, then adds or replaces a SENDING message in state, and only after that
     * launches the request. The readFailureShown flag ties mark-read attempts together so a run of
     * failures shows only one toast.
     */
    /**
     * Each nullable dependency has a fallback: with no coordinator, mark-read goes to imClient; with
     * no repository, history comes only from IM; with no imsSession, input is always allowed.
     */
    /**
     * Stays true through consecutive mark-read failures and is reset by the next success.
     */
    private suspend fun markCurrentConversationRead() {
        val coordinator = sessionCoordinator
        val target = currentState.target
        val result = if (coordinator != null) {
            coordinator.markAsRead(target)
        } else {
            // runCatching turns thrown errors into a Result, so both branches share the onSuccess
            // and onFailure handling below.
            runCatching { imClient.markAsRead(target) }
        }
        result
            .onSuccess { readFailureShown = false }
            .onFailure { error ->
                AppLog.e(
                    tag = "ChatIM",
                    message = "mark-read-failed scene=${currentState.target.scene.wireValue} targetId=${currentState.target.id}",
                    throwable = error
                )
                // For example, three failures in a row log three times but toast once, and a
                // success in between allows the toast again.
                if (!readFailureShown) {
                    readFailureShown = true
                    sendEffect(ChatEffect.ShowToast("已读状态同步失败，请稍后重试"))
                }
            }
    }

    private suspend fun loadDurableHistory(
        before: Long? = null,
        beforeId: Int? = null
    ): CustomerServiceHistory? {
        // 仅客服会话有持久历史；向前翻页时缺少 beforeId 无法定位
        if (currentState.target.scene != ImScene.CUSTOMER_SERVICE || (before != null && beforeId == null)) return null
        val repository = customerServiceRepository ?: return null
        val result = repository.history(teamCode = currentState.target.id, beforeTimestamp = before, beforeId = beforeId)
        // Any non-success result is logged and turned into null, so the caller falls back to IM
        // history instead of failing.
        if (result is ApiResult.Success) return result.data
        AppLog.e(
            "CustomerService",
            "持久历史暂不可用，回退近期记录"
        )
        return null
    }

    private fun loadOlder() {
        // This stops overlapping page loads and stops requests after the end of history.
        if (currentState.loadingOlder || currentState.allHistoryLoaded) return
        // The stored cursor is used first, then the oldest shown message; with neither, there is
        // nothing to page from.
        val oldest = currentState.historyCursorTimestamp ?: currentState.messages.firstOrNull()?.timestamp ?: return
        updateState { it.copy(loadingOlder = true, error = null) }
        launch {
            runCatching {
                val durable = loadDurableHistory(
                    before = oldest,
                    beforeId = currentState.historyCursorId
                )
                val messages = durable?.messages
                    ?: imClient.history(
                        target = currentState.target,
                        beforeTimestamp = oldest,
                        limit = HistoryPageSize
                    )
                syncCustomerServiceSession(messages)
                val visibleHistory = messages.filterVisible(
                    accountUserId = currentAccountUserId(),
                    blockedUserIds = currentState.blockedUserIds
                )
                updateState { previous ->
                    previous.copy(
                        loadingOlder = false,
                        allHistoryLoaded = durable?.let { !it.hasMore && it.nextTimestamp == null }
                            ?: (messages.size < HistoryPageSize),
                        messages = mergeRecalledMessages(visibleHistory + previous.messages),
                        historyCursorTimestamp = durable?.nextTimestamp ?: messages.firstOrNull()?.timestamp ?: previous.historyCursorTimestamp,
                        historyCursorId = durable?.takeIf { it.hasMore }?.nextId
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                updateState {
                    it.copy(
                        loadingOlder = false,
                        error = error.message.toSafeUserMessage("历史消息加载失败")
                    )
                }
                sendEffect(ChatEffect.ShowToast(error.message.toSafeUserMessage("历史消息加载失败")))
            }
        }
    }

    private fun allowConsultationInput(): Boolean {
        val checker = imsSession ?: return true
        // A non-null notice means input is blocked: the composer panel is closed and the notice is
        // shown as a toast.
        val blocker = checker.state.value.inputBlockedNotice() ?: return true
        updateState { it.copy(composerPanel = ChatComposerPanel.NONE) }
        sendEffect(ChatEffect.ShowToast(blocker))
        return false
    }

    private fun send(rawText: String, clientMessageId: String? = null) {
        // The gate runs before the text is checked, so even blank input can show the blocked
        // notice.
        if (!allowConsultationInput()) return
        val text = rawText.trim()
        val user = currentState.currentUser ?: run {
            sendEffect(ChatEffect.ShowToast("消息服务尚未连接"))
            return
        }
        if (text.isBlank()) return
        // A given clientMessageId marks a resend: the id and the original timestamp are reused,
        // and the input field is left alone.
        val messageId = clientMessageId ?: nextClientMessageId()
        val currentMessage = currentState.messages.firstOrNull { it.messageId == messageId }
        val optimistic = ImMessage(
            messageId = messageId,
            targetId = currentState.target.id,
            scene = currentState.target.scene,
            senderId = user.id,
            senderName = user.nickname,
            senderAvatarUrl = user.avatarUrl,
            text = text,
            timestamp = currentMessage?.timestamp ?: currentTimeMillis(),
            status = ImMessageStatus.SENDING
        )
        updateState { state ->
            state.copy(
                input = if (clientMessageId == null) "" else state.input,
                messages = if (currentMessage == null) {
                    state.messages + optimistic
                } else {
                    // On a resend the message is replaced where it stands, so its place in the
                    // list does not change.
                    state.messages.map { existing ->
                        if (existing.messageId == messageId) optimistic else existing
                    }
                },
                error = null
            )
        }
        // The request starts after the state update, so the SENDING message is already shown.
        launch { sendMessageJob(messageId, text, user) }
    }

    /*
     * Runs the chat screen's two outgoing-media flows: sending a built-in emoji as an image, and
     * picking a local image to send. The emoji flow first inserts or replaces a SENDING placeholder
     * keyed by a client message id. In a coroutine it then waits for the connection, loads the
     * emoji bytes and sends them, and either merges the confirmed message or marks the placeholder
     * failed. The mediaSendActive flag allows only one emoji send at a time, and
     * pendingBeiXiaoBaoEmojis keeps the emoji behind each unconfirmed id. Image picking enforces a 10
     * MB limit and hands accepted files to sendMedia.
     */
    // The emoji and image sending flows of ChatViewModel and their state updates. They use these
    // members declared elsewhere in the class:
    //   private fun allowConsultationInput(): Boolean
    //   fun sendMedia(type: ImMessageType, file: ImMediaFile, clientMessageId: String? = null)
    //   fun handleDiscardedMessage(error: Throwable): Boolean
    //   suspend fun awaitGlobalConnection()
    //   private fun nextClientMessageId(): String
    /**
     * Holds the emoji for each client message id until the server confirms it. Entries are removed
     * only on success, so a failed send leaves its emoji in place under the same id.
     */
    /**
     * True while an emoji send coroutine runs and cleared in its finally block. An emoji tapped
     * during that time is rejected with a toast rather than queued.
     */
    private fun toggleEmojiPanel() {
        // Toggles between EMOJI and NONE. If any other panel is open, the emoji panel replaces it.
        val openEmojiPanel = currentState.composerPanel != ChatComposerPanel.EMOJI
        updateState {
            it.copy(
                composerPanel = if (openEmojiPanel) {
                    ChatComposerPanel.EMOJI
                } else {
                    ChatComposerPanel.NONE
                },
            )
        }
    }

    private fun sendBeiXiaoBaoEmoji(emoji: BeiXiaoBaoEmoji, clientMessageId: String? = null) {
        if (!allowConsultationInput()) {
            return
        }
        if (mediaSendActive) {
            sendEffect(ChatEffect.ShowToast("请等待当前媒体消息发送完成"))
            return
        }
        val currentUser = currentState.currentUser ?: run {
            sendEffect(ChatEffect.ShowToast("消息服务尚未连接"))
            return
        }
        // Passing the id of an earlier message makes this call replace that message's placeholder
        // instead of appending a new one.
        val resolvedClientMessageId = clientMessageId ?: nextClientMessageId()
        pendingBeiXiaoBaoEmojis[resolvedClientMessageId] = emoji
        val payload = emoji.toImPayload()
        // A retry replaces the earlier placeholder and keeps its timestamp.
        val previousMessage = currentState.messages.firstOrNull {
            it.messageId == resolvedClientMessageId
        }
        // The placeholder appears immediately with SENDING status, and its payloadJson is the same
        // payload later sent to the server.
        val placeholder = ImMessage(
            messageId = resolvedClientMessageId,
            targetId = currentState.target.id,
            scene = currentState.target.scene,
            senderId = currentUser.id,
            senderName = currentUser.nickname,
            senderAvatarUrl = currentUser.avatarUrl,
            text = "[表情]",
            timestamp = previousMessage?.timestamp ?: currentTimeMillis(),
            status = ImMessageStatus.SENDING,
            type = ImMessageType.EMOJI,
            customType = "emoji",
            customPayload = payload,
        )
        updateState {
            it.copy(
                messages = if (previousMessage == null) {
                    it.messages + placeholder
                } else {
                    it.messages.map { message ->
                        if (message.messageId == resolvedClientMessageId) placeholder else message
                    }
                },
                composerPanel = ChatComposerPanel.NONE,
            )
        }
        // The flag is set before launch, so a second tap made before the coroutine starts already
        // hits the guard above.
        mediaSendActive = true
        launch {
            try {
                awaitGlobalConnection()
                val file = ImMediaFile(
                    bytes = Res.readBytes(emoji.resourcePath),
                    fileName = emoji.fileName,
                    mimeType = "image/png",
                )
                // A non-null notice from the session state aborts the send by throwing. That
                // exception falls into the failure branch below, which marks the placeholder.
                val pendingKind = imsSession?.state?.value?.let { sessionState ->
                    sessionState.inputBlockedNotice()
                }
                if (pendingKind != null) {
                    error("本次接待暂不可发送消息")
                }
                val message = imClient.sendEmoji(
                    target = currentState.target,
                    file = file,
                    payload = payload,
                    senderName = currentUser.nickname,
                    clientMessageId = resolvedClientMessageId,
                )
                pendingBeiXiaoBaoEmojis.remove(resolvedClientMessageId)
                updateState {
                    it.copy(messages = mergeConfirmedMessage(
                        it.messages,
                        message.copy(clientMessageId = message.clientMessageId ?: resolvedClientMessageId),
                    ))
                }
            } catch (throwable: CancellationException) {
                // Cancellation is rethrown rather than handled as a send failure, so the
                // placeholder keeps its SENDING status.
                mediaSendActive = false
                throw throwable
            } catch (throwable: Throwable) {
                // If handleDiscardedMessage consumes the error, the placeholder is left unchanged
                // and no toast is shown.
                if (!handleDiscardedMessage(throwable)) {
                    updateState {
                        it.copy(
                            messages = it.messages.map { message ->
                                if (message.messageId == resolvedClientMessageId) {
                                    message.copy(status = sendFailureStatus(throwable))
                                } else {
                                    message
                                }
                            },
                        )
                    }
                    sendEffect(sendFailureEffect(throwable, "贝小宝表情发送失败，点击重试"))
                }
            } finally {
                mediaSendActive = false
            }
        }
    }

    private fun pickImage() {
        // Ignores the call while mediaBusy is set. The finally block below clears the flag
        // whatever the outcome.
        if (currentState.mediaBusy) return
        updateState { markImagePickerBusy(it) }
        launch {
            try {
                val file = imagePicker.pickImage()
                // A null result from the picker ends the flow without any message.
                if (file != null) {
                    // The limit is 10 * 1024 * 1024 = 10,485,760 bytes, and a file of exactly that
                    // size is accepted.
                    if (file.bytes.size > 10 * 1024 * 1024) {
                        sendEffect(ChatEffect.ShowToast("图片不能超过10MB"))
                    } else {
                        sendMedia(
                            type = ImMessageType.IMAGE,
                            file = ImMediaFile(
                                bytes = file.bytes,
                                fileName = file.fileName,
                                mimeType = file.mimeType,
                            ),
                        )
                    }
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                // The exception message goes through toSafeUserMessage, with a fallback text for
                // the toast.
                sendEffect(ChatEffect.ShowToast(throwable.message.toSafeUserMessage("图片选择失败")))
            } finally {
                updateState { it.copy(mediaBusy = false) }
            }
        }
    }

    /*
     * Drives the chat screen's media flow: it picks a video, checks its size and sends images or
     * videos as messages that appear in the list at once as SENDING and are later replaced by the
     * server-confirmed copy or marked failed. pickVideo hands a chosen file to sendMedia, which
     * updates state right away and then uploads in a coroutine. The mediaBusy state flag covers only
     * the picking step, while the mediaSendActive field allows one upload at a time. pendingMedia
     * keeps each unconfirmed file by its client message id, so a retry can pass that id back in as
     * existingMessageId.
     */
    /**
     * Exposed publicly; when present, its current state value is checked before each upload to see
     * whether input is blocked.
     */
    /**
     * Set only after the optimistic message is in state and cleared in the upload's finally block,
     * so early returns never leave it stuck.
     */
    /**
     * An entry is removed only on confirmed success, so failed or discarded sends keep their file
     * for a later resend.
     */
    private fun markImagePickerBusy(state: ChatState): ChatState =
        state.copy(composerPanel = ChatComposerPanel.NONE, mediaBusy = true)

    private fun pickVideo() {
        if (currentState.mediaBusy) return
        updateState { copy(composerPanel = ChatComposerPanel.NONE, mediaBusy = true) }
        launch {
            try {
                videoPicker.pickVideo()?.let { video ->
                    if (video.bytes.size > 25 * 1024 * 1024) {
                        sendEffect(ChatEffect.ShowToast("视频不能超过25MB"))
                    } else {
                        sendMedia(
                            type = ImMessageType.VIDEO,
                            file = ImMediaFile(
                                bytes = video.bytes,
                                fileName = video.fileName,
                                mimeType = video.mimeType,
                            ),
                        )
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a cancelled picker job stops instead of being shown
                // as a pick failure.
                throw error
            } catch (error: Throwable) {
                sendEffect(ChatEffect.ShowToast(error.message.toSafeUserMessage("视频选择失败")))
            } finally {
                // This clears once sendMedia has launched its upload, not when the upload ends;
                // mediaSendActive tracks the upload.
                updateState { copy(mediaBusy = false) }
            }
        }
    }

    private fun sendMedia(
        type: ImMessageType,
        file: ImMediaFile,
        existingMessageId: String? = null,
    ) {
        if (!allowConsultationInput()) return
        if (type != ImMessageType.IMAGE && type != ImMessageType.VIDEO) return
        if (mediaSendActive) {
            sendEffect(ChatEffect.ShowToast("请等待当前媒体消息发送完成"))
            return
        }
        val sender = currentState.currentUser ?: run {
            sendEffect(ChatEffect.ShowToast("消息服务尚未连接"))
            return
        }
        // Reusing an existing id makes this call a resend of a message already in the list.
        val messageId = existingMessageId ?: nextClientMessageId()
        val label = when (type) {
            ImMessageType.IMAGE -> "[图片]"
            ImMessageType.VIDEO -> "[视频]"
            else -> throw NoWhenBranchMatchedException()
        }
        pendingMedia[messageId] = PendingMedia(type, file)
        // Looked up before the state update so a resend keeps its original timestamp and list
        // position.
        val existingMessage = currentState.messages.find { it.messageId == messageId }
        val pendingMessage = ImMessage(
            messageId = messageId,
            targetId = currentState.target.id,
            scene = currentState.target.scene,
            senderId = sender.id,
            senderName = sender.nickname,
            senderAvatarUrl = sender.avatarUrl,
            text = label,
            type = type,
            durationSeconds = file.durationSeconds,
            timestamp = existingMessage?.timestamp ?: currentTimeMillis(),
            status = ImMessageStatus.SENDING,
        )
        updateState {
            // A new send is appended, while a resend replaces the old entry in place and so never
            // duplicates it.
            val messages = if (existingMessage == null) {
                this.messages + pendingMessage
            } else {
                this.messages.map { message -> if (message.messageId == messageId) pendingMessage else message }
            }
            copy(messages = messages, error = null)
        }
        mediaSendActive = true
        launch {
            try {
                // Waiting happens inside the coroutine, so the SENDING message is visible while
                // the connection is pending.
                awaitGlobalConnection()
                val inputBlockedMessage = imsSession
                    ?.state
                    ?.value
                    ?.inputBlockedNotice()
                // error() throws IllegalStateException, which the generic catch below turns into a
                // failed status for this message.
                if (inputBlockedMessage != null) error("本次接待暂不可发送消息")
                val confirmed = when (type) {
                    ImMessageType.IMAGE -> imClient.sendImage(
                        target = currentState.target,
                        file = file,
                        senderName = sender.nickname,
                        clientMessageId = messageId,
                    )
                    ImMessageType.VIDEO -> imClient.sendVideo(
                        target = currentState.target,
                        file = file,
                        senderName = sender.nickname,
                        clientMessageId = messageId,
                    )
                    else -> throw NoWhenBranchMatchedException()
                }
                pendingMedia.remove(messageId)
                updateState {
                    copy(
                        messages = mergeConfirmedMessage(
                            current = messages,
                            message = confirmed.copy(clientMessageId = confirmed.clientMessageId ?: messageId),
                        ),
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // When the error is handled as a discarded message, the status is left unchanged
                // and no failure effect is sent, but the finally block still clears
                // mediaSendActive.
                if (handleDiscardedMessage(error)) return@launch
                updateState {
                    copy(
                        messages = messages.map { message ->
                            if (message.messageId == messageId) {
                                message.copy(status = sendFailureStatus(error))
                            } else {
                                message
                            }
                        },
                    )
                }
                sendEffect(sendFailureEffect(error, "媒体消息发送失败"))
            } finally {
                mediaSendActive = false
            }
        }
    }

    /*
     * Handles retrying, discarding and merging the user's chat messages, and tracks the
     * customer-service session. A retry marks the bubble RECOVERING and waits for a send-capable
     * connection. It then asks the server for the stored copy and otherwise resends the payload from
     * pendingMedia or pendingBeiXiaoBaoEmojis. Those maps are keyed by client message id and emptied
     * when the server confirms the message or discards the request. Session events go through
     * appendOrReplace or syncCustomerServiceSession and are applied only in timestamp order. Each
     * applied event updates customerServiceAccepted and is reported to platformReporter.
     */
    // This file shows a middle section of ChatViewModel: retrying failed messages, discarding
    // pending ones, waiting for the connection to become usable, and tracking the customer
    // service session. Members used here but declared in other parts:
    //   private fun send(rawText: String, clientMessageId: String)
    //   private fun sendBeiXiaoBaoEmoji(emoji: BeiXiaoBaoEmoji, clientMessageId: String)
    //   private fun sendMedia(type: ImMessageType, file: ImMediaFile, clientMessageId: String)
    //   private fun currentAccountUserId(): Long
    //   internal fun ImConnectionState.isSendCapable(): Boolean
    //   private class PendingMedia
    // Per-instance prefix for local ids, e.g. a lowercased platform name followed by a random
    // UUID, so ids from different view models do not collide.

    // Timestamp 0 and a null id mean no session event has been applied yet.
    // Payloads are kept so that failed images, videos and emojis can be resent. Entries are
    // removed on server confirmation or on discard.
    private fun retry(id: String) {
        // An unknown id or a status that cannot be retried returns silently.
        val current = currentState.messages.firstOrNull { it.messageId == id && it.status.canRetry } ?: return
        // The status changes before launch, so the UI shows progress before the coroutine
        // suspends.
        updateState { copy(messages = messages.map { if (it.messageId == id) it.copy(status = ImMessageStatus.RECOVERING) else it }) }
        launch {
            try {
                awaitGlobalConnection()
                // The lookup uses the client message id and falls back to the message id. The
                // target is read after the connection wait.
                val recovered = imClient.recoverMessage(currentState.target, current.clientMessageId ?: id)
                // A null result means the server has no copy, so the original payload is sent
                // again.
                if (recovered != null) appendOrReplace(recovered) else retryPayload(current)
            } catch (cause: CancellationException) {
                // Rethrown so that cancelling the scope is not shown as a failed send.
                throw cause
            } catch (cause: Throwable) {
                // A discarded request removes the bubble instead of marking it failed.
                if (handleDiscardedMessage(cause)) return@launch
                updateState {
                    copy(
                        messages = messages.map {
                            if (it.messageId == id) it.copy(status = sendFailureStatus(cause)) else it
                        },
                    )
                }
                sendEffect(sendFailureEffect(cause, "消息恢复失败，请稍后重试"))
            }
        }
    }

    internal fun handleDiscardedMessage(error: Throwable): Boolean {
        // Every other error returns false, so callers keep their normal failure handling.
        val discarded = error as? ImMessageDiscardedException ?: return false
        discardPendingMessage(discarded.requestId)
        return true
    }

    internal fun discardPendingMessage(requestId: String) {
        pendingMedia.remove(requestId)
        pendingBeiXiaoBaoEmojis.remove(requestId)
        updateState {
            copy(
                messages = messages.filterNot {
                    // Removes only own messages that are not SENT and match requestId by either
                    // id. A confirmed message stays even when its id matches.
                    it.status != ImMessageStatus.SENT &&
                        it.senderId == currentUser?.id &&
                        (it.messageId == requestId || it.clientMessageId == requestId)
                },
            )
        }
    }

    private fun retryPayload(failed: ImMessage) {
        val id = failed.messageId
        // Resets to FAILED first, so every branch that cannot resend leaves a retryable bubble
        // rather than one stuck in RECOVERING.
        updateState {
            copy(
                messages = messages.map {
                    if (it.messageId == id) it.copy(status = ImMessageStatus.FAILED) else it
                },
            )
        }

        if (failed.type == ImMessageType.TEXT) {
            // Text is resent from the message itself, passing the same id as the client message
            // id.
            send(failed.text, id)
            return
        }

        if (failed.type == ImMessageType.EMOJI) {
            // Emoji payloads live only in memory. A missing entry leads to a toast asking the user
            // to choose again.
            val emoji = pendingBeiXiaoBaoEmojis[id]
            if (emoji != null) {
                sendBeiXiaoBaoEmoji(emoji, id)
            } else {
                sendEffect(ChatEffect.ShowToast("表情已失效，请重新选择"))
            }
            return
        }

        // Apart from text and emoji, only images and videos can be resent.
        if (failed.type != ImMessageType.IMAGE && failed.type != ImMessageType.VIDEO) {
            sendEffect(ChatEffect.ShowToast("该消息不支持重新发送"))
            return
        }

        val payload = pendingMedia[id]
        if (payload != null) {
            sendMedia(payload.type, payload.file, id)
        } else {
            sendEffect(ChatEffect.ShowToast("媒体文件已失效，请重新选择"))
        }
    }

    internal suspend fun awaitGlobalConnection() {
        // Fast path: returns without suspending when the connection is already usable.
        if (imClient.connectionState.value.isSendCapable()) return
        // first suspends until a send-capable state is emitted. On timeout the result is null.
        val ready = withTimeoutOrNull(SEND_GATE_TIMEOUT_MILLIS) {
            imClient.connectionState.first { it.isSendCapable() }
        }
        // check throws IllegalStateException with this text, which retry turns into a failure
        // status and a toast.
        check(ready?.isSendCapable() == true) { "消息服务正在连接，请稍后重试" }
    }

    private fun nextClientMessageId(): String {
        // Incremented before use, so ids run "local-<instance>-1", "-2", and so on.
        temporaryId += 1
        return "local-$clientInstanceId-$temporaryId"
    }

    private fun appendOrReplace(message: ImMessage) {
        // Runs before the filters below, so probe and blocked messages still update the session
        // state.
        updateCustomerServiceSession(message)
        if (message.isCustomerServicePlatformProbe()) return
        val senderId = normalizeImUserId(message.senderId)
        val isSelf = senderId == currentAccountUserId()
        // Messages from blocked users are dropped. Own messages are never dropped, since their ids
        // are compared after normalizing.
        if (!isSelf && senderId in currentState.blockedUserIds) return
        // A confirmed own message frees the retry payloads held under its client id.
        if (message.senderId == currentState.currentUser?.id) {
            message.clientMessageId?.let {
                pendingMedia.remove(it)
                pendingBeiXiaoBaoEmojis.remove(it)
            }
        }
        updateState {
            copy(messages = mergeConfirmedMessage(messages, message))
        }
    }

    internal fun syncCustomerServiceSession(messages: List<ImMessage>): Boolean {
        // Outside the customer-service scene, returns false without touching any state.
        if (currentState.target.scene != ImScene.CUSTOMER_SERVICE) return false
        // Picks the newest message that carries session acceptance. On equal timestamps
        // maxByOrNull keeps the first one. Returns false when there is none.
        val latest = messages.mapNotNull { message ->
            message.customerServiceSessionAccepted()?.let { message to it }
        }.maxByOrNull { (message, _) -> message.timestamp }?.first ?: return false
        updateCustomerServiceSession(latest)
        return true
    }

    private fun updateCustomerServiceSession(message: ImMessage) {
        // A null result means the message is not a session event.
        val sendAllowed = message.customerServiceSessionAccepted() ?: return
        // Example: with stored timestamp 100 and id "a", an event at 99 is ignored, 100 with "a"
        // is ignored, and 100 with "b" is applied.
        if (
            message.timestamp < customerServiceSessionEventTimestamp ||
            (
                message.timestamp == customerServiceSessionEventTimestamp &&
                    message.messageId == customerServiceSessionEventId
                )
        ) {
            return
        }
        // Only newer session events are applied; the same event merged again is ignored.
        platformReporter.sessionChanged()
        customerServiceSessionEventTimestamp = message.timestamp
        customerServiceSessionEventId = message.messageId
        setCustomerServiceAccepted(sendAllowed, sendAllowed)
    }

    private fun setCustomerServiceAccepted(accepted: Boolean, sendCapable: Boolean) {
        customerServiceAccepted = accepted
        // The reporter counts acceptance only when sending is also allowed.
        // updateCustomerServiceSession passes the same value for both.
        platformReporter.update(screenVisible, accepted && sendCapable, imClient.connectionState.value)
    }

    /*
     * Handles chat-screen actions that go beyond plain messaging: a one-page look back through older
     * history for customer service session events, reporting or blocking a message's sender, and
     * accepting a group invite. Each action starts by finding its message by id in currentState, then
     * calls a repository and reports back through updateState and sendEffect. The user id used
     * throughout comes from currentAccountUserId and is 0 when no numeric account id is present. The
     * one piece of shared mutable state is the history-lookup job. It allows only one lookup at a
     * time.
     */
    /**
     * Both repositories may be null. Without contentSafetyRepository, report and block return
     * silently. Without groupChatRepository, accepting an invite shows the expired-invite toast.
     */
    /**
     * Holds the running older-history lookup so that a second one is not started while it is still
     * active.
     */
    /**
     * When true, the older-history lookup is skipped entirely.
     */
    // When the latest page is full, looks one page further back for customer service session events.
    private fun recoverCustomerServiceSessionFromOlderHistory(latestMessages: List<ImMessage>) {
        // Proceeds only in a customer service chat, when no lookup is active and the flag is
        // unset, and when the latest page is full. For example, 20 messages passes, while 19 is
        // taken to mean there is no older page.
        if (currentState.target.scene != ImScene.CUSTOMER_SERVICE ||
            customerServiceSessionHistoryScanned ||
            customerServiceSessionLookupJob?.isActive == true ||
            latestMessages.size < ChatDefaultMessageLimit
        ) {
            return
        }

        // The oldest loaded timestamp becomes the cursor the backward scan starts from.
        val firstLoadedTimestamp = latestMessages.minOfOrNull { it.timestamp } ?: return
        customerServiceSessionLookupJob = launch {
            recoverCustomerServiceSessionJob(firstLoadedTimestamp)
        }.also { job ->
            job.invokeOnCompletion {
                // The field is cleared only if it still points at this job, so a lookup that
                // replaced it is not forgotten when an earlier one completes.
                if (customerServiceSessionLookupJob === job) {
                    customerServiceSessionLookupJob = null
                }
            }
        }
    }

    private fun reportMessage(messageId: String) {
        // An unknown message id, a sender id that does not normalize, a missing repository or a
        // refused canReportOrBlockUser check all end the action without any toast.
        val message = currentState.messages.firstOrNull { it.messageId == messageId } ?: return
        val reporterId = currentAccountUserId()
        val reportedUserId = normalizeImUserId(message.senderId) ?: return
        val repository = contentSafetyRepository ?: return
        if (!canReportOrBlockUser(reporterId, reportedUserId)) return
        // Group chats report as GROUP_MESSAGE and every other scene as PRIVATE_MESSAGE. The
        // message text is sent as the preview.
        repository.report(
            accountUserId = reporterId,
            targetType = if (currentState.target.scene == ImScene.GROUP) ReportTargetType.GROUP_MESSAGE else ReportTargetType.PRIVATE_MESSAGE,
            targetId = message.messageId,
            targetUserId = reportedUserId,
            nickname = message.senderName,
            content = message.text,
            reason = "不良内容",
        )
        sendEffect(ChatEffect.ShowToast("举报已记录"))
    }

    private fun blockMessageSender(messageId: String) {
        val message = currentState.messages.firstOrNull { it.messageId == messageId } ?: return
        val blockerId = currentAccountUserId()
        val blockedUserId = normalizeImUserId(message.senderId) ?: return
        val repository = contentSafetyRepository ?: return
        if (!canReportOrBlockUser(blockerId, blockedUserId)) return
        // If the block fails, the toast is shown and both the report and the state update are
        // skipped.
        if (!repository.blockUser(blockerId, blockedUserId, message.senderName)) {
            sendEffect(ChatEffect.ShowToast("无法屏蔽该用户"))
            return
        }
        // A successful block also files a report, using a reason that differs from the one used by
        // reportMessage.
        repository.report(
            accountUserId = blockerId,
            targetType = if (currentState.target.scene == ImScene.GROUP) ReportTargetType.GROUP_MESSAGE else ReportTargetType.PRIVATE_MESSAGE,
            targetId = message.messageId,
            targetUserId = blockedUserId,
            nickname = message.senderName,
            content = message.text,
            reason = "屏蔽用户",
        )
        // The full blocked list is read back from the repository rather than appending one id, and
        // the visible messages are then filtered against it.
        val blockedIds = repository.blockedUserIds(blockerId)
        updateState {
            it.copy(
                messages = it.messages.filterVisible(blockerId, blockedIds),
                blockedUserIds = blockedIds,
            )
        }
        sendEffect(ChatEffect.ShowToast("已屏蔽该用户"))
    }

    private fun acceptGroupInvite(messageId: String) {
        val message = currentState.messages.firstOrNull { it.messageId == messageId } ?: return
        // Missing payload keys become empty strings. A blank group name falls back to a default
        // label.
        val groupId = message.customPayload["groupId"].orEmpty()
        val groupName = message.customPayload["groupName"].orEmpty().ifBlank { "群聊" }
        val currentUserId = currentAccountUserId()
        // An account id of 0 or below means there is no usable signed-in user, so the invite is
        // treated as expired.
        if (message.customType != "invite" || groupId.isBlank() || currentUserId <= 0L) {
            sendEffect(ChatEffect.ShowToast("群聊邀请已失效"))
            return
        }
        // Only ACCEPT continues on to the repository. OPEN_GROUP navigates straight to the group
        // and INVALID_RECIPIENT only shows a toast.
        when (resolveGroupInviteAction(message, currentUserId)) {
            GroupInviteAction.OPEN_GROUP -> {
                sendEffect(ChatEffect.OpenGroup(groupId, groupName))
                return
            }
            GroupInviteAction.INVALID_RECIPIENT -> {
                sendEffect(ChatEffect.ShowToast("该群聊邀请不属于当前账号"))
                return
            }
            GroupInviteAction.ACCEPT -> Unit
        }
        val repository = groupChatRepository ?: run {
            sendEffect(ChatEffect.ShowToast("群聊邀请已失效"))
            return
        }
        // OpenGroup is sent only after the join has succeeded.
        launch { acceptGroupInviteSuspend(repository, groupId, currentUserId, groupName) }
    }

    /**
     * A null user or a non-numeric rawUserId yields 0, which the callers treat as no account.
     */
    private fun currentAccountUserId(): Long =
        currentState.currentUser?.rawUserId?.toLongOrNull() ?: 0L

    /**
     * Clears both progress flags before recording the error, so a failure during a load or a send
     * never leaves a spinner showing.
     */
    private fun fail(message: String) {
        updateState { it.copy(loading = false, mediaBusy = false, error = message) }
        sendEffect(ChatEffect.ShowToast(message))
    }

    private data class PendingMedia(
        val type: ImMessageType,
        val file: ImMediaFile
    )

    /**
     * Scene and id must both match, so the same id in a different scene does not belong to the
     * target.
     */
    internal fun belongsTo(message: ImMessage, target: ImTarget): Boolean =
        message.scene == target.scene && message.targetId == target.id

    /**
     * For target t1 and message id m1 the key is scene|t1|m1. A blank message id is replaced by
     * sender, timestamp and type joined with the same separator.
     */
    internal fun globalIdentity(message: ImMessage): String = with(message) {
        "$scene|$targetId|${messageId.ifBlank { "$senderId|$timestamp|$type" }}"
    }

    /**
     * Only CONNECTED counts, so every connecting or failed state blocks sending.
     */
    internal fun ImConnectionState.isSendCapable(): Boolean = this == ImConnectionState.CONNECTED

}
