/*
 * Drives a live room screen as an MVI view model that starts from an empty LiveRoomState and turns
 * events into state updates and effects. It owns a preview loader and a playback session
 * coordinator, and hands both lambdas that read this view model's live state and room fields
 * instead of copies. The init block wires the coordinator, then keeps a token snapshot in sync
 * with the auth session and reacts to the app returning to the foreground. Many plain revision
 * counters and job handles sit beside the state, all starting at zero, empty or null.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.GoldQuoteWsClient
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.ContentSafetyRepository
import com.garderex.userapp.domain.repository.GoldQuoteRepository
import com.garderex.userapp.domain.repository.LiveChatWebSocket
import com.garderex.userapp.domain.repository.LiveProductCommerceRepository
import com.garderex.userapp.domain.repository.LiveRoomRepository
import com.garderex.userapp.domain.repository.LockPriceRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.domain.usecase.GetLiveSessionUseCase
import com.garderex.userapp.domain.usecase.GetMetalPricesUseCase
import com.garderex.userapp.domain.usecase.GetRoomDetailUseCase
import com.garderex.userapp.domain.usecase.GetRoomGoodsUseCase
import com.garderex.userapp.domain.usecase.GetRoomNeighborsUseCase
import com.garderex.userapp.domain.usecase.GetShareInfoUseCase
import com.garderex.userapp.domain.usecase.SendLikeUseCase
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCoordinator
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

/**
 * Commerce, lock price, quote and user dependencies are optional and default to null. The default
 * materialTopUpCoordinator is built from the same wallet, quote, user and auth instances given
 * here, so by default it shares them with this view model.
 */
class LiveRoomViewModel(
    private val getLiveSession: GetLiveSessionUseCase,
    private val getRoomDetail: GetRoomDetailUseCase,
    private val getRoomGoods: GetRoomGoodsUseCase,
    private val getRoomNeighbors: GetRoomNeighborsUseCase,
    private val getMetalPrices: GetMetalPricesUseCase,
    private val getShareInfo: GetShareInfoUseCase,
    private val sendLike: SendLikeUseCase,
    private val repository: LiveRoomRepository,
    private val webSocket: LiveChatWebSocket,
    private val articleRepository: ArticleRepository,
    private val walletRepository: WalletRepository,
    authRepository: AuthRepository,
    contentSafetyRepository: ContentSafetyRepository,
    private val liveProductCommerceRepository: LiveProductCommerceRepository? = null,
    private val lockPriceRepository: LockPriceRepository? = null,
    private val goldQuoteWsClient: GoldQuoteWsClient? = null,
    private val goldQuoteRepository: GoldQuoteRepository? = null,
    private val userRepository: UserRepository? = null,
    private val lifecycleState: StateFlow<AppLifecycleState> = AppLifecycle.state,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val materialTopUpCoordinator: MaterialTopUpCoordinator = MaterialTopUpCoordinator(
        walletRepository,
        goldQuoteWsClient,
        goldQuoteRepository,
        userRepository,
        null,
        null,
        authRepository,
    ),
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>(LiveRoomState(), dispatchers) {
    // The plain constructor parameter is kept as a private property so members outside the
    // constructor and init can reach it.
    private val authRepository: AuthRepository = authRepository
    private val contentSafetyRepository: ContentSafetyRepository = contentSafetyRepository
    // Preview work always runs on the io dispatcher inside this view model's scope, so it is tied
    // to the view model's lifetime, and details come through getRoomDetail.
    private val previewLoader = LiveRoomPreviewLoader(
        launch = { block -> launch(dispatchers.io) { block() } },
        getRoomDetail = getRoomDetail::invoke,
    )

    private var currentShareCode: String = ""
    private var currentRoomId: Long = 0L
    private var clientSessionId: String = ""
    private var pendingWebSocketChat: PendingWebSocketChat? = null
    private var chatSendJob: Job? = null
    private var chatSendRevision = 0L
    private var likeAccumulator = 0
    private var likeFlushJob: Job? = null
    private var likeIdCounter = 0L
    private var messageBackfillJob: Job? = null
    private var messageBackfillRevision = 0L
    private var wsObserving = false
    // Unlike the plain counters, this revision is a MutableStateFlow, so code can collect it and
    // react to each change.
    private val liveCommerceEventRevision = MutableStateFlow(0L)
    private var productCommerceJob: Job? = null
    private var postAckCommerceSyncJob: Job? = null
    private var postAckCommerceSyncRevision = 0L
    private var postAckCommerceSyncPending = false
    // One mutex is shared by all the request revision counters below.
    private val requestRevisionMutex = Mutex()
    private var roomRefreshRevision = 0L
    private var goodsRequestRevision = 0L
    private var shareRequestRevision = 0L
    private var balanceQueryRevision = 0L
    private var likeContextRevision = 0L
    private var goodsContextRevision = 0L
    private var productCommerceRequestRevision = 0L
    private var anchorFollowQueryRevision = 0L
    private var anchorFollowMutationRevision = 0L
    private var replayRefreshRevision = 0L
    private var realtimeRetryRevision = 0L
    private var replayRefreshJob: Job? = null
    private var passiveRoomPollJob: Job? = null
    private var shareRequestJob: Job? = null
    private var roomTransitionId = 0L
    private var roomTransitionJob: Job? = null
    private var expectedRoomSessionId = 0L
    private var replayRefreshConsumedSinceLastStart = false
    private var realtimeRetryJob: Job? = null
    private val explainingNotice = LiveExplainingNotice()
    // Keyed by user ID, so there is at most one pending ban per user, and putting the same ID
    // again replaces the earlier entry.
    private val pendingMemberBanByUserId = mutableMapOf<Long, PendingMemberBan>()
    private var expectedBubblingGoodsId = 0L
    private var expectedExplainingGoodsId = 0L
    // Holds the access token from the latest auth session, or null when there is no session.
    private val appSessionBindingState = MutableStateFlow(AppSessionBindingState())

    // Declared without an initializer, so init must assign it exactly once before any other code
    // uses it.
    val playbackSessionCoordinator: LivePlaybackSessionCoordinator

    init {
        // Every lambda reads current values when it is called. For example, expectedRoomSessionId
        // comes from the room in state, not from the expectedRoomSessionId field, and is 0 while
        // no room is loaded.
        playbackSessionCoordinator = LivePlaybackSessionCoordinator(
        currentState = { currentState },
        currentRoomContext = {
            val room = currentState.room
            LivePlaybackRoomContext(
                roomId = currentRoomId,
                transitionId = roomTransitionId,
                expectedRoomSessionId = room?.currentSessionId ?: 0L,
                clientSessionId = clientSessionId,
            )
        },
        lifecycleState = { lifecycleState.value },
        updateState = { reducer -> updateState(reducer) },
        launch = { block -> launch(block = block) },
        configureTencentPlayerView = webSocket::configureTencentPlayerView,
        detachTencentPlayerView = ::detachTencentPlayerView,
        schedulePlaybackReceipt = { roomId, roomSessionId, canWatch ->
            // With watch access the receipt is reported in the background; otherwise the room is reloaded.
            if (canWatch) {
                // The report runs on the io dispatcher and its result is not used here.
                launch(dispatchers.io) {
                    repository.reportPlaybackReceipt(
                        roomId = roomId,
                        roomSessionId = roomSessionId,
                    )
                }
            } else {
                refreshRoomAfterForeground()
            }
        },
            cancelLiveReceiptJob = { roomId -> webSocket.cancelLiveReceiptJobs(roomId) },
            schedulePlaybackFailure = { roomId -> schedulePlaybackFailure(roomId) },
        )
        // Runs for as long as the view model scope lives and records only the token, ignoring
        // other session fields.
        launch {
            authRepository.observeSession().collect { session ->
                val token = session?.accessToken
                // Returning the same instance when the token is unchanged leaves the flow's value
                // as it is. For example, two sessions in a row with the same token, or two null
                // sessions, change nothing.
                appSessionBindingState.update { current ->
                    if (current.token == token) return@update current
                    current.copy(token = token)
                }
            }
        }
        launch {
            // A StateFlow replays its current value on collect, so if the app is already Resumed
            // when this view model is built, the block runs at once.
            lifecycleState.collect { lifecycle ->
                if (lifecycle == AppLifecycleState.Resumed) {
                    // The coordinator resumes first; the room is reloaded only if the screen is
                    // full screen or has window focus. All states other than Resumed are ignored.
                    playbackSessionCoordinator.onHostResume()
                    if (currentState.isFullScreen || currentState.hasWindowFocus) {
                        refreshRoomAfterForeground()
                    }
                }
            }
        }
    }

    // By their suffix, the MS values are milliseconds, for example 15000 ms is 15 seconds.
    private companion object {
        const val APP_SESSION_CHANGED_MESSAGE = "\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u76f4\u64ad\u95f4"
        const val APP_SESSION_MISSING_MESSAGE = "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"
        const val CHAT_BANNED_MESSAGE = "\u60a8\u5df2\u7ecf\u88ab\u7981\u8a00\u4e86\uff0c\u8bf7\u9075\u5b88\u6587\u660e\u89c4\u8303\uff01"
        const val CHAT_ECHO_TIMEOUT_MS = 5000L
        const val CHAT_RECONCILIATION_WINDOW_MS = 30000L
        const val HEART_BURST_INTERVAL_MS = 50L
        const val HEART_DURATION_MS = 2000L
        const val HEART_IMAGE_COUNT = 10
        const val LIKE_DEBOUNCE_MS = 2000L
        const val MAX_HEARTS_PER_BURST = 6
        const val MIN_HEARTS_PER_TAP = 3
        const val PASSIVE_ROOM_POLL_INTERVAL_MS = 15000L
        const val POST_ACK_COMMERCE_SYNC_MAX_ATTEMPTS = 3
        /**
         * Six sizes in ascending order, from 32 to 64.
         */
        val HEART_SIZES = intArrayOf(32, 38, 44, 50, 56, 64)
    }

}
