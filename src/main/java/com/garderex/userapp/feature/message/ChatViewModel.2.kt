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
package com.garderex.userapp.feature.message

import androidx.lifecycle.viewModelScope
import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImSessionCoordinator
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.ims.ImsImClient
import com.garderex.userapp.core.im.ims.ImsSessionController
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.platform.VideoPicker
import com.garderex.userapp.core.ui.emoji.BeiXiaoBaoEmoji
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.repository.ConsultationHours
import com.garderex.userapp.domain.repository.ContentSafetyRepository
import com.garderex.userapp.domain.repository.CustomerBusinessRepository
import com.garderex.userapp.domain.repository.CustomerServiceRepository
import com.garderex.userapp.domain.repository.GroupChatRepository
import com.garderex.userapp.domain.repository.LegacyCustomerRepository
import com.garderex.userapp.domain.repository.UserRepository
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class ChatViewModel(
    target: ImTarget,
    private val imClient: ImClient,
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
    private var screenVisible = false
    private var temporaryId = 0L
    private var customerServiceAccepted = false
    private var customerServiceSessionEventId: String? = null
    private var customerServiceSessionEventTimestamp = Long.MIN_VALUE
    private var customerServiceSessionHistoryScanned = false
    private var customerServiceSessionLookupJob: Job? = null
    /**
     * The current user is read through a lambda on each use, so the reporter sees the latest state
     * rather than the user at construction time; it runs in viewModelScope.
     */
    private val platformReporter = CustomerServicePlatformReporter(
        target = target,
        imClient = imClient,
        scope = viewModelScope,
        currentUserProvider = { currentState.currentUser },
    )
    /**
     * linkedSetOf keeps insertion order, so the oldest entries come first when iterating.
     */
    private val processedGlobalMessages = linkedSetOf<String>()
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

                        updateState { it.copy(hoursText = hoursText) }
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
    }

}
