/*
 * Declares a fixed page size of 100 for circular room paging.
 */
package com.garderex.userapp.feature.live

import android.os.SystemClock
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.LIVE_CHAT_BANNED_CODE
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.GoldQuoteWsClient
import com.garderex.userapp.domain.model.ChatMessage
import com.garderex.userapp.domain.model.ChatMessageType
import com.garderex.userapp.domain.model.GoodsStatus
import com.garderex.userapp.domain.model.LiveGoods
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.LiveRoomStatus
import com.garderex.userapp.domain.model.MetalPriceSnapshot
import com.garderex.userapp.domain.model.ReportTargetType
import com.garderex.userapp.domain.model.RoomDetail
import com.garderex.userapp.domain.model.RoomListQuery
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.model.showUserFollowAction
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
import com.garderex.userapp.domain.repository.WsConnectionState
import com.garderex.userapp.domain.repository.WsEvent
import com.garderex.userapp.domain.usecase.GetLiveSessionUseCase
import com.garderex.userapp.domain.usecase.GetMetalPricesUseCase
import com.garderex.userapp.domain.usecase.GetRoomDetailUseCase
import com.garderex.userapp.domain.usecase.GetRoomGoodsUseCase
import com.garderex.userapp.domain.usecase.GetRoomNeighborsUseCase
import com.garderex.userapp.domain.usecase.GetShareInfoUseCase
import com.garderex.userapp.domain.usecase.SendLikeUseCase
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCoordinator
import com.garderex.userapp.feature.materialtopup.MaterialTopUpPrepareResult
import com.garderex.userapp.feature.materialtopup.MaterialTopUpRequest
import com.garderex.userapp.feature.materialtopup.MaterialTopUpSubmitResult
import com.garderex.userapp.feature.product.selectedPurchaseStock
import java.util.Locale
import javax.inject.Inject
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private const val CIRCULAR_ROOM_PAGE_SIZE = 100

/*
 * Drives a live room screen as an MVI view model that starts from an empty LiveRoomState and turns
 * events into state updates and effects. It owns a preview loader and a playback session
 * coordinator, and hands both lambdas that read this view model's live state and room fields
 * instead of copies. The init block wires the coordinator, then keeps a token snapshot in sync
 * with the auth session and reacts to the app returning to the foreground. Many plain revision
 * counters and job handles sit beside the state, all starting at zero, empty or null.
 */

/**
 * Commerce, lock price, quote and user dependencies are optional and default to null. The default
 * materialTopUpCoordinator is built from the same wallet, quote, user and auth instances given
 * here, so by default it shares them with this view model.
 */
class LiveRoomViewModel(
    getLiveSessionUseCase: GetLiveSessionUseCase,
    getRoomDetailUseCase: GetRoomDetailUseCase,
    getRoomGoodsUseCase: GetRoomGoodsUseCase,
    getRoomNeighborsUseCase: GetRoomNeighborsUseCase,
    getMetalPricesUseCase: GetMetalPricesUseCase,
    getShareInfoUseCase: GetShareInfoUseCase,
    sendLikeUseCase: SendLikeUseCase,
    liveRoomRepository: LiveRoomRepository,
    liveChatWebSocket: LiveChatWebSocket,
    private val articleRepository: ArticleRepository,
    internal val walletRepository: WalletRepository,
    authRepository: AuthRepository,
    contentSafetyRepository: ContentSafetyRepository,
    private val liveProductCommerceRepository: LiveProductCommerceRepository? = null,
    private val lockPriceRepository: LockPriceRepository? = null,
    goldQuoteWebSocket: GoldQuoteWsClient? = null,
    private val goldQuoteRepository: GoldQuoteRepository? = null,
    private val userRepository: UserRepository? = null,
    internal val lifecycleState: StateFlow<AppLifecycleState> = AppLifecycle.state,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val materialTopUpCoordinator: MaterialTopUpCoordinator = MaterialTopUpCoordinator(
        walletRepository,
        goldQuoteWebSocket,
        goldQuoteRepository,
        userRepository,
        null,
        null,
        authRepository,
    ),
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>(LiveRoomState(), dispatchers) {
    // The factory passes the dependencies under their full names; the members below read them
    // under the short names.
    internal val getLiveSession = getLiveSessionUseCase
    internal val getRoomDetail = getRoomDetailUseCase
    private val getRoomGoods = getRoomGoodsUseCase
    private val getRoomNeighbors = getRoomNeighborsUseCase
    private val getMetalPrices = getMetalPricesUseCase
    private val getShareInfo = getShareInfoUseCase
    private val sendLike = sendLikeUseCase
    private val repository = liveRoomRepository
    internal val webSocket = liveChatWebSocket
    private val goldQuoteWsClient = goldQuoteWebSocket
    // The plain constructor parameter is kept as a private property so members outside the
    // constructor and init can reach it.
    internal val authRepository: AuthRepository = authRepository
    internal val contentSafetyRepository: ContentSafetyRepository = contentSafetyRepository
    // Preview work always runs on the io dispatcher inside this view model's scope, so it is tied
    // to the view model's lifetime, and details come through getRoomDetail.
    private val previewLoader = LiveRoomPreviewLoader(
        launchTask = { block -> launch(dispatchers.io) { block() } },
        getDetail = { roomId -> getRoomDetail(roomId) },
    )

    private var currentShareCode: String = ""
    internal var currentRoomId: Long = 0L
    private var clientSessionId: String = ""
    private var pendingWebSocketChat: PendingWebSocketChat? = null
    internal var chatSendJob: Job? = null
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
    internal var roomTransitionId = 0L
    private var roomTransitionJob: Job? = null
    private var expectedRoomSessionId = 0L
    private var replayRefreshConsumedSinceLastStart = false
    private var realtimeRetryJob: Job? = null
    private val explainingNotice = LiveExplainingNotice()
    // Keyed by user ID, so there is at most one pending ban per user, and putting the same ID
    // again replaces the earlier entry.
    private val pendingMemberBanByUserId = mutableMapOf<Long, PendingMemberBan>()
    internal var expectedBubblingGoodsId = 0L
    internal var expectedExplainingGoodsId = 0L
    // Holds the access token from the latest auth session, or null when there is no session.
    private val appSessionBindingState = MutableStateFlow(AppSessionBindingState())

    // Declared without an initializer, so init must assign it exactly once before any other code
    // uses it.
    internal val playbackSessionCoordinator: LivePlaybackSessionCoordinator

    init {
        // Every lambda reads current values when it is called. For example, expectedRoomSessionId
        // comes from the room in state, not from the expectedRoomSessionId field, and is 0 while
        // no room is loaded.
        playbackSessionCoordinator = LivePlaybackSessionCoordinator(
        state = { currentState },
        roomContext = {
            val room = currentState.room
            LivePlaybackRoomContext(
                roomId = currentRoomId,
                transitionId = roomTransitionId,
                roomSessionId = room?.currentSessionId ?: 0L,
                clientSessionId = clientSessionId,
            )
        },
        lifecycleState = { lifecycleState.value },
        reduceState = { reducer -> updateState { reducer(it) } },
        launchTask = { block -> launch(block = block) },
        sendHeartbeat = { playing, visible -> webSocket.sendWatchHeartbeat(playing, visible) },
        invalidateCommerceSync = { invalidatePostAckCommerceSync() },
        refreshCurrentRoom = { roomId, transitionId, foregroundValidation ->
            // A foreground validation of the room refreshes its snapshot in the background;
            // otherwise the room is reloaded as after a return to the foreground.
            if (foregroundValidation) {
                // The refresh runs on the io dispatcher and its result lands in state.
                launch(dispatchers.io) {
                    refreshRoomSnapshot(
                        roomId = roomId,
                        transitionId = transitionId,
                        foregroundValidation = true,
                    )
                }
            } else {
                refreshRoomAfterForeground()
            }
        },
            onSessionConfirmed = { sessionId -> synchronizeCommerceSnapshotAfterSessionAck(sessionId); backfillMessages() },
            onSessionMismatch = { sessionId -> refreshLivingRoom(sessionId, null) },
        )
        // Runs for as long as the view model scope lives and records only the token, ignoring
        // other session fields.
        launch {
            authRepository.observeSession().collect { session ->
                onAppSessionObserved(session.toAppSessionIdentityOrNull())
                val token = session?.token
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
                playbackSessionCoordinator.onLifecycleChanged(lifecycle)
            }
        }
    }

    // By their suffix, the MS values are milliseconds, for example 15000 ms is 15 seconds.
    internal companion object {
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
        // Replaces the matching neighbour room with its detailed preview and marks it as ready.
        private fun publishRoomNeighborsPreview(
            viewModel: LiveRoomViewModel,
            roomId: Long,
            transitionRevision: Long,
            detailedRoom: LiveRoom
        ) {
            // Results from an old room or transition are ignored.
            if (viewModel.isCurrentTransition(roomId, transitionRevision)) {
                viewModel.updateState {
                    // Returns the state unchanged when neither neighbour matches, so the id is not
                    // added to previewReadyRoomIds either. Example: with neighbours 7 and 9 and a
                    // detailed room 9, only nextRoom is replaced and 9 is added.
                    if (previousRoom?.id != detailedRoom.id && nextRoom?.id != detailedRoom.id) {
                        return@updateState this
                    }
                    copy(
                        previousRoom = if (previousRoom?.id == detailedRoom.id) detailedRoom else previousRoom,
                        nextRoom = if (nextRoom?.id == detailedRoom.id) detailedRoom else nextRoom,
                        previewReadyRoomIds = previewReadyRoomIds + detailedRoom.id
                    )
                }
            }
        }
    }


    /*
     * Runs the live room screen as an MVI view model. UI events reach handleEvent, which checks the
     * load state and then dispatches to handlers that either copy LiveRoomState into a new value or
     * send a one-shot LiveRoomEffect. Live playback is handed to a coordinator built with publishers
     * that wrap this view model's own updateState, currentState and sendEffect, so both write to the
     * same state. The coordinator calls back when a session is acknowledged or needs a refresh. Those
     * callbacks trigger commerce sync, message backfill and a room refresh. Private fields keep the
     * last room identity so Retry can enter the same room again.
     */
    /**
     * Retry passes these three values to enterRoom unchanged. Before any room is entered, the ids
     * are 0L and the share code is null.
     */

    // Routes each event to its handler; events that need a live room are dropped until the room has loaded.
    override fun handleEvent(event: LiveRoomEvent) {
        // Events that need a live room are ignored unless loadState is Success. For example, a
        // SendChat that arrives while the room is in Replay or still loading is dropped silently,
        // with no snack shown.
        if (event.requiresActiveLiveRoom() && currentState.loadState !is RoomLoadState.Success) return
        when (event) {
            is LiveRoomEvent.EnterRouteRoom -> enterRouteRoom(event.roomId, event.expectedSessionId, event.shareCode)
            is LiveRoomEvent.EnterRoom -> enterRoom(event.roomId, event.expectedSessionId, event.shareCode)
            is LiveRoomEvent.SwitchToPreviousRoom -> switchRoom(currentState.previousRoom)
            is LiveRoomEvent.SwitchToNextRoom -> switchRoom(currentState.nextRoom)
            is LiveRoomEvent.PlaybackChanged -> playbackSessionCoordinator.onPlaybackChanged(event.isPlaying)
            is LiveRoomEvent.LivePlaybackCandidatesExhausted -> {
                // Passes the playback revision reported with the event on to the coordinator
                // unchanged.
                playbackSessionCoordinator.onPlaybackCandidatesExhausted(event.playbackRevision)
            }
            is LiveRoomEvent.UpdateChatInput -> if (!currentState.isChatBanned) updateState { it.copy(chatInput = event.text) }
            is LiveRoomEvent.SendChat -> sendChat()
            is LiveRoomEvent.ToggleAnchorFollow -> toggleAnchorFollow()
            is LiveRoomEvent.ReportMessage -> reportMessage(event.messageId)
            is LiveRoomEvent.BlockMessageSender -> blockMessageSender(event.messageId)
            is LiveRoomEvent.TapLike -> tapLike(event.tapX, event.tapY)
            is LiveRoomEvent.OpenGoodsPanel -> openGoodsPanel()
            LiveRoomEvent.OpenGoldBarMall ->
                sendEffect(LiveRoomEffect.NavigateToGoldBarMall)

            is LiveRoomEvent.CloseGoodsPanel -> updateState {
                it.copy(
                    goodsPanelOpen = false
                )
            }

            is LiveRoomEvent.UpdateGoodsSearch -> updateState { it.copy(goodsSearchQuery = event.query) }
            is LiveRoomEvent.BuyGoods -> buyGoods(event.goods)
            is LiveRoomEvent.AddCartGoods -> addCartGoods(event.goods)
            is LiveRoomEvent.RetryGoods -> retryGoods()
            is LiveRoomEvent.OpenGoodsDetail -> openGoodsDetail(event.goods)
            is LiveRoomEvent.OpenOrders -> openOrders()
            is LiveRoomEvent.OpenCart -> openCart()
            is LiveRoomEvent.ToggleEmojiPanel -> if (currentState.isChatBanned) {
                // While the user is chat-banned, the toggle never opens the panel. It forces the
                // panel closed and shows the ban notice instead.
                updateState { it.copy(emojiPanelOpen = false, snackMessage = "您已经被禁言了，请遵守文明规范！") }
            } else {
                updateState { it.copy(emojiPanelOpen = !it.emojiPanelOpen) }
            }
            LiveRoomEvent.CloseEmojiPanel -> updateState { it.copy(emojiPanelOpen = false) }
            is LiveRoomEvent.InsertEmoji -> if (!currentState.isChatBanned) {
                updateState { it.copy(chatInput = it.chatInput + event.emoji) }
            }
            LiveRoomEvent.RetryProductDetail -> retryProductDetail()
            LiveRoomEvent.CloseProductCommerce -> closeProductCommerce()
            is LiveRoomEvent.OpenProductSpec -> openProductSpec(event.action)
            is LiveRoomEvent.SelectProductAttr -> selectProductAttr(event.dimensionIndex, event.value)
            is LiveRoomEvent.ChangeProductQuantity -> changeProductQuantity(event.quantity)
            LiveRoomEvent.ConfirmProductAction -> confirmProductAction()
            LiveRoomEvent.RequestProductMaterialTopUp -> requestProductMaterialTopUp()
            // Dismissal is ignored while a top-up submission is running, so
            // materialTopUpConfirmation stays set until that request finishes.
            LiveRoomEvent.DismissProductMaterialTopUp -> if (!currentState.productCommerce.isMaterialTopUpSubmitting) updateState {
                it.copy(
                    productCommerce = it.productCommerce.copy(
                        materialTopUpConfirmation = null
                    )
                )
            }
            is LiveRoomEvent.MaterialBalanceRefreshed -> if (event.grams.isFinite() && event.grams >= 0 && currentState.productCommerce.product?.metalType == event.metalType) {
                // The balance is applied only if it is finite, non-negative and for the metal type
                // of the open product. For example, NaN, -1.0 or a balance for a different metal
                // leaves accountBalance unchanged.
                updateState { it.copy(productCommerce = it.productCommerce.copy(accountBalance = event.grams)) }
            }
            LiveRoomEvent.ConfirmProductMaterialTopUp -> confirmProductMaterialTopUp()
            is LiveRoomEvent.PreviewProductImage -> previewProductImage(event.index)
            LiveRoomEvent.CloseProductImagePreview -> updateState {
                it.copy(productCommerce = it.productCommerce.copy(previewImageIndex = null))
            }
            is LiveRoomEvent.OpenShare -> openShare()
            is LiveRoomEvent.OpenAnchorProfile -> {
                // A missing room and a missing anchor id both give 0L here.
                val anchorId = currentState.room?.anchorMemberId ?: 0L
                // So this one check covers null, zero and negative ids, showing a snack instead of
                // navigating.
                if (anchorId <= 0L) {
                    updateState { it.copy(snackMessage = "主播信息暂不可用") }
                } else {
                    sendEffect(LiveRoomEffect.NavigateToAnchorProfile(anchorId))
                }
            }
            is LiveRoomEvent.OpenCustomerService -> {
                // The product commerce sheet is closed first, so it is not still open when the
                // user comes back from customer service.
                closeProductCommerce()
                sendEffect(LiveRoomEffect.NavigateToCustomerService)
            }
            is LiveRoomEvent.CloseShare -> closeShare()
            is LiveRoomEvent.DismissFeatured -> updateState { it.copy(featuredDismissed = true) }
            is LiveRoomEvent.ShowPlatformMessage -> updateState {
                // A blank platform message, such as "" or "   ", is replaced by the generic
                // failure text, so the snack is never empty.
                it.copy(snackMessage = event.message.ifBlank { "操作失败，请稍后重试" })
            }
            is LiveRoomEvent.SnackShown -> updateState { it.copy(snackMessage = null, errorMessage = null) }
            is LiveRoomEvent.Retry -> enterRoom(currentRoomId, expectedRoomSessionId, currentShareCode)
            is LiveRoomEvent.RetryRealtime -> retryRealtimeConnection()
            is LiveRoomEvent.RetryLivePlayback -> playbackSessionCoordinator.retryLivePlayback()
            is LiveRoomEvent.StartReplay -> startReplay()
            is LiveRoomEvent.ReplayPlaybackStarted -> if (
                currentState.loadState is RoomLoadState.Replay &&
                event.playbackRevision == currentState.replayPlaybackRevision
            ) {
                // The flag resets only while in Replay and only for the revision that is playing
                // now. A start event from an earlier replay revision is ignored.
                replayRefreshConsumedSinceLastStart = false
            }
            is LiveRoomEvent.ReplayPlaybackCandidatesExhausted -> autoRefreshExhaustedReplay(
                event.playbackRevision
            )
            is LiveRoomEvent.RetryReplay -> {
                // The flag is set before retryReplay runs, so a manual retry is already recorded
                // when the replay restarts.
                replayRefreshConsumedSinceLastStart = true
                retryReplay()
            }
            is LiveRoomEvent.ExitReplay -> exitReplay()
            is LiveRoomEvent.Leave -> leave()
        }
    }

    /*
     * Drives the live room screen: entering a room by route or by swiping, tearing down the previous
     * room's realtime, playback and request state, and loading the new room on the IO dispatcher.
     * Every entry bumps roomTransitionId, and async work checks its room id and transition id before
     * writing state, so results from an abandoned room are dropped. After a room loads, loadNeighbors
     * fills previousRoom and nextRoom, falling back to the room list, and publishRoomNeighbors starts
     * preview loads so a swipe can show the neighbor at once.
     */
    /**
     * Session id the route asked for; 0 means no expectation, which isExpectedSessionMismatch
     * treats as never mismatching.
     */
    /**
     * Only ever incremented, once per enterRoom; async work holding an older value is stale.
     */

    /**
     * Events that only make sense inside a live room; chat, goods, orders, share, customer service
     * and message moderation all appear here.
     */
    private fun LiveRoomEvent.requiresActiveLiveRoom(): Boolean =
        this is LiveRoomEvent.UpdateChatInput ||
            this == LiveRoomEvent.SendChat ||
            this is LiveRoomEvent.TapLike ||
            this == LiveRoomEvent.OpenGoodsPanel ||
            this == LiveRoomEvent.OpenGoldBarMall ||
            this is LiveRoomEvent.UpdateGoodsSearch ||
            this == LiveRoomEvent.RetryGoods ||
            this == LiveRoomEvent.OpenOrders ||
            this == LiveRoomEvent.OpenCart ||
            this == LiveRoomEvent.ToggleEmojiPanel ||
            this is LiveRoomEvent.InsertEmoji ||
            this is LiveRoomEvent.OpenGoodsDetail ||
            this is LiveRoomEvent.AddCartGoods ||
            this is LiveRoomEvent.BuyGoods ||
            this == LiveRoomEvent.RetryProductDetail ||
            this is LiveRoomEvent.OpenProductSpec ||
            this is LiveRoomEvent.SelectProductAttr ||
            this is LiveRoomEvent.ChangeProductQuantity ||
            this == LiveRoomEvent.ConfirmProductAction ||
            this == LiveRoomEvent.RequestProductMaterialTopUp ||
            this == LiveRoomEvent.ConfirmProductMaterialTopUp ||
            this is LiveRoomEvent.PreviewProductImage ||
            this == LiveRoomEvent.DismissFeatured ||
            this == LiveRoomEvent.OpenShare ||
            this == LiveRoomEvent.OpenCustomerService ||
            this is LiveRoomEvent.ReportMessage ||
            this is LiveRoomEvent.BlockMessageSender

    /**
     * switching and previewRoom are passed only by switchRoom; route entries start with no preview
     * and no neighbors.
     */
    private fun enterRoom(
        roomId: Long,
        expectedSessionId: Long = 0L,
        shareCode: String = "",
        switching: Boolean = false,
        previewRoom: LiveRoom? = null,
    ) {
        // A non-positive id ends in an error state before anything is cancelled, so the current
        // room's connections are left as they were.
        if (roomId <= 0L) {
            updateState { copy(loadState = RoomLoadState.Error("直播间不存在")) }
            return
        }
        previewLoader.cancel()
        // Captured before the state is replaced below, since the old room becomes a neighbor and
        // may keep its video id as preview-ready.
        val room = currentState.room
        // The target's preview was already loaded while it was a neighbor.
        val previewReady = switching && previewRoom != null &&
            currentState.previewReadyRoomIds.contains(previewRoom.id)
        // The current live video keeps playing as a preview while the switch runs.
        val keepsCurrentVideo = switching &&
            (currentState.loadState is RoomLoadState.Success || currentState.continuesRoomVideoPreview) &&
            room?.status == LiveRoomStatus.LIVING
        val targetIsNext = currentState.nextRoom?.id == roomId
        // Incremented before any cancellation, so a load already past its cancellation point still
        // fails the transition check.
        val transitionId = ++roomTransitionId
        roomTransitionJob?.cancel()
        invalidateRealtimeRetry()
        invalidateReplayRefresh()
        cancelPendingMessageBackfill()
        passiveRoomPollJob?.cancel()
        invalidateGoodsRequests()
        invalidateShareRequest()
        cancelPendingChat()
        resetPendingLikes()
        playbackSessionCoordinator.reset(true)
        webSocket.disconnect()
        currentRoomId = roomId
        pendingMemberBanByUserId.clear()
        // Non-positive ids collapse to 0, the no-expectation value.
        expectedRoomSessionId = expectedSessionId.takeIf { it > 0L } ?: 0L
        // Normalized once here, so a code like " ab12 " is stored as "AB12".
        currentShareCode = shareCode.trim().uppercase(Locale.ROOT)
        clientSessionId = newClientSessionId()
        expectedExplainingGoodsId = 0L
        explainingNotice.reset()
        expectedBubblingGoodsId = 0L
        replayRefreshConsumedSinceLastStart = false
        updateState {
            // A fresh state drops everything of the old room; only the chat ban, user id and
            // blocked users are carried over from the current state.
            LiveRoomState(
                loadState = RoomLoadState.Loading,
                room = previewRoom,
                previousRoom = if (switching && targetIsNext) room else null,
                nextRoom = if (switching && !targetIsNext) room else null,
                isSwitchingRoom = switching,
                previewReadyRoomIds = buildSet {
                    if (previewReady) add(roomId)
                    if (keepsCurrentVideo && room != null) add(room.id)
                },
                isChatBanned = isChatBanned,
                currentUserId = currentUserId,
                blockedUserIds = blockedUserIds,
            )
        }
        // Stored so the next enterRoom can cancel it before starting its own load.
        roomTransitionJob = launch(dispatchers.io) {
            enterRoomBody(roomId, transitionId, switching, this)
        }
    }

    private fun enterRouteRoom(roomId: Long, expectedSessionId: Long, shareCode: String) {
        // A route to the room already entered is ignored when it names no session or the loaded
        // session, or, before the room has loaded (session 0), when it repeats the expected
        // session. Room 7 on session 30 with a route for session 31 reloads.
        if (roomId > 0L && roomId == currentRoomId) {
            val routeSessionId = expectedSessionId.takeIf { it > 0L } ?: 0L
            val currentSessionId = currentState.room?.currentSessionId ?: 0L
            val sameSession = routeSessionId == 0L || routeSessionId == currentSessionId
            val pendingSameSession = currentSessionId == 0L && routeSessionId == expectedRoomSessionId
            if (sameSession || pendingSameSession) {
                return
            }
        }
        enterRoom(roomId, expectedSessionId, shareCode)
    }

    private fun switchRoom(target: LiveRoom?) {
        // Ignored while canSwipeRooms is false or when the target is the current room.
        if (target != null && target.id > 0L && target.id != currentRoomId && currentState.canSwipeRooms) {
            enterRoom(target.id, 0L, "", true, target)
        }
    }

    /**
     * True only when both ids are positive and differ: expected 12 and actual 13 gives true,
     * expected 0 always gives false.
     */
    internal fun isExpectedSessionMismatch(actualSessionId: Long): Boolean {
        val expectedRoomSessionId = this.expectedRoomSessionId
        return expectedRoomSessionId > 0L && actualSessionId > 0L && actualSessionId != expectedRoomSessionId
    }

    internal fun loadNeighbors(roomId: Long, transitionId: Long) {
        launch(dispatchers.io) {
            val result = getRoomNeighbors(roomId)
            // On failure the switching flag is cleared only if this transition is still current,
            // so a stale failure cannot end a newer switch.
            if (result !is ApiResult.Success) {
                if (isCurrentTransition(roomId, transitionId)) {
                    updateState { copy(isSwitchingRoom = false) }
                }
                return@launch
            }
            if (!isCurrentTransition(roomId, transitionId)) {
                return@launch
            }
            // The nearest rooms are the last of the previous list and the first of the next list;
            // they are published right away, before any fallback.
            var previous = result.data.previous.lastOrNull()
            var next = result.data.next.firstOrNull()
            publishRoomNeighbors(roomId, transitionId, previous, next)
            // Fall back to the room list when a neighbor is missing: the first page gives the
            // next room, the last page gives the previous one.
            if (previous == null || next == null) {
                // First page of up to 100 rooms; the current room is excluded when picking a
                // neighbor.
                val firstPage = repository.getRoomList(RoomListQuery(page = 1, pageSize = CIRCULAR_ROOM_PAGE_SIZE))
                if (firstPage is ApiResult.Success) {
                    val data = firstPage.data
                    if (next == null) {
                        next = data.items.firstOrNull { it.id != roomId }
                    }
                    if (previous == null) {
                        val total = data.total
                        val items = when {
                            !data.hasMore -> data.items
                            total != null -> {
                                // Last page by ceiling division: total 250 gives (249) / 100 + 1 =
                                // 3, total 100 gives 1.
                                val lastPage = (total - 1) / CIRCULAR_ROOM_PAGE_SIZE + 1
                                val lastPageResult = repository.getRoomList(RoomListQuery(page = lastPage, pageSize = CIRCULAR_ROOM_PAGE_SIZE))
                                (lastPageResult as? ApiResult.Success)?.data?.items ?: emptyList()
                            }
                            else -> emptyList()
                        }
                        // Without hasMore the first page is the whole list; without a total no
                        // previous room can be found and it stays null.
                        previous = items.lastOrNull { it.id != roomId }
                    }
                }
            }
            // The list calls are slow, so the transition is checked again before the second
            // publish.
            if (!isCurrentTransition(roomId, transitionId)) {
                return@launch
            }
            publishRoomNeighbors(roomId, transitionId, previous, next)
        }
    }

    private fun publishRoomNeighbors(roomId: Long, transitionId: Long, previous: LiveRoom?, next: LiveRoom?) {
        if (!isCurrentTransition(roomId, transitionId)) {
            return
        }
        updateState {
            // Keeps the current neighbor when it is the same room and its preview is already loaded.
            fun enriched(fresh: LiveRoom?, current: LiveRoom?): LiveRoom? =
                if (fresh != null && (current == null || fresh.id != current.id || !previewReadyRoomIds.contains(fresh.id))) {
                    fresh
                } else {
                    current
                }
            copy(
                previousRoom = enriched(previous, previousRoom),
                nextRoom = enriched(next, nextRoom),
            )
        }
        // Read after updateState, so the neighbors are the merged ones and only those without a
        // ready preview are loaded.
        val neighbors = listOfNotNull(currentState.previousRoom, currentState.nextRoom)
        previewLoader.load(
            neighbors.filter { !currentState.previewReadyRoomIds.contains(it.id) },
            transitionId,
        ) { preview ->
            if (isCurrentTransition(roomId, transitionId)) {
                // The preview replaces whichever slot still holds that id and marks it ready; a
                // neighbor changed since the load started keeps its room.
                updateState {
                    copy(
                        previousRoom = if (previousRoom?.id == preview.id) preview else previousRoom,
                        nextRoom = if (nextRoom?.id == preview.id) preview else nextRoom,
                        previewReadyRoomIds = previewReadyRoomIds + preview.id,
                    )
                }
            }
        }
    }

    /*
     * Connects a live room's realtime chat socket, retries that connection with a freshly fetched
     * token, and turns socket events and connection states into state updates, intents and
     * playback-session calls. The room id, transition id and retry revision are shared counters that
     * let coroutines started for an older room or an older retry discard their results. connectWs
     * always starts the socket collectors before connecting. A retry snapshots the room, session and
     * client ids, cancels any earlier retry, fetches a token off the main thread, then rechecks the
     * snapshot before connecting.
     */
    /**
     * clientSessionId and currentShareCode are mutable and are read each time a chat URL is built.
     * clientSessionId is also part of the snapshot that a retry must still match.
     */

    /**
     * Shown code only ever sets this to true, so the two collectors in observeWsOnce start at most
     * once per view model.
     */
    /**
     * Each invalidateRealtimeRetry call increments this. A running retry compares its captured
     * value against it and drops its result if the two differ.
     */
    /**
     * Example: a retry captured room 5 with transition 3; if the user has since moved to room 6,
     * or the transition is now 4, this returns false.
     */
    internal fun isCurrentTransition(roomId: Long, transitionId: Long): Boolean =
        currentRoomId == roomId && roomTransitionId == transitionId

    /**
     * The expected session id falls back to 0 when no room is loaded yet.
     */
    internal fun connectWs(roomId: Long, wsToken: String) {
        observeWsOnce()
        playbackSessionCoordinator.beginSessionProbe()
        // Clears earlier failure flags so an old error is not shown while the new attempt runs.
        updateState { copy(showReconnectTip = false, realtimeConnectionError = null) }
        webSocket.connect(
            wsUrl = repository.buildChatWsUrl(roomId, wsToken, clientSessionId, currentShareCode),
            roomId = roomId,
            roomSessionId = currentState.room?.currentSessionId ?: 0L
        )
    }

    private fun retryRealtimeConnection() {
        // Values are captured before launching so the guard later compares against the situation
        // when the retry was requested.
        val roomId = currentRoomId
        val transitionId = roomTransitionId
        val roomSessionId = currentState.room?.currentSessionId ?: 0L
        val retryClientSessionId = clientSessionId
        // Retries only run for a real room whose load state is Success or Waiting.
        if (
            roomId <= 0L ||
            (currentState.loadState !is RoomLoadState.Success && currentState.loadState !is RoomLoadState.Waiting)
        ) return
        // Cancels and invalidates any earlier retry, so only the newest one can reach connectWs.
        invalidateRealtimeRetry()
        val retryRevision = realtimeRetryRevision
        updateState { copy(realtimeConnectionError = null) }
        realtimeRetryJob = launch(dispatchers.io) {
            // A failed result and a missing token both become an empty string, which the blank
            // check below handles.
            val wsToken = (getLiveSession(true) as? ApiResult.Success)?.data?.token.orEmpty()
            // The token call suspends, so the room, session or retry may have changed while it
            // ran.
            if (!isCurrentRealtimeRetry(roomId, transitionId, roomSessionId, retryClientSessionId, retryRevision)) return@launch
            // A blank token ends the retry with the failure flag and a user-facing message instead
            // of connecting.
            if (wsToken.isBlank()) {
                realtimeRetryJob = null
                updateState {
                    copy(
                        showReconnectTip = false,
                        realtimeConnectionError = "实时互动连接失败，请稍后重试"
                    )
                }
                return@launch
            }
            updateState { copy(liveToken = wsToken) }
            // Rechecked immediately before connecting so a change made meanwhile still stops the
            // connect.
            if (!isCurrentRealtimeRetry(roomId, transitionId, roomSessionId, retryClientSessionId, retryRevision)) return@launch
            realtimeRetryJob = null
            connectWs(roomId, wsToken)
            // The heartbeat starts only once the room has loaded, not while it is Waiting.
            if (currentState.loadState is RoomLoadState.Success) playbackSessionCoordinator.startHeartbeat()
        }
    }

    private fun invalidateRealtimeRetry() {
        realtimeRetryRevision += 1
        realtimeRetryJob?.cancel()
        realtimeRetryJob = null
    }

    private fun isCurrentRealtimeRetry(
        roomId: Long,
        transitionId: Long,
        roomSessionId: Long,
        retryClientSessionId: String,
        realtimeRetryRevision: Long
    ): Boolean = this.realtimeRetryRevision == realtimeRetryRevision &&
        isCurrentTransition(roomId, transitionId) &&
        currentState.room?.currentSessionId == roomSessionId &&
        clientSessionId == retryClientSessionId &&
        currentState.acceptsRealtimeConnection()

    private fun observeWsOnce() {
        if (wsObserving) return
        wsObserving = true
        launch {
            // Every socket event goes, in arrival order, through handleWsEvent, which filters it by
            // room, session and load state; a kick tears the room down there.
            webSocket.events.collect { wsEvent ->
                handleWsEvent(wsEvent)
            }
        }
        launch {
            webSocket.connectionState.collect { connState ->
                // With no room open or a room that takes no realtime connection, the flags are
                // cleared and the heartbeat stops without notifying the server.
                if (currentRoomId <= 0L || !currentState.acceptsRealtimeConnection()) {
                    playbackSessionCoordinator.stopHeartbeat(sendInactive = false)
                    updateState { copy(connected = false, showReconnectTip = false) }
                    return@collect
                }
                // Only Connected counts as connected, and any other state clears connected.
                val isConnected = connState is WsConnectionState.Connected
                updateState { copy(connected = isConnected) }
                if (isConnected) {
                    if (currentState.loadState is RoomLoadState.Success) {
                        playbackSessionCoordinator.requestSessionProbe()
                    }
                } else {
                    // On disconnect, a loaded room starts a session probe while an unloaded one
                    // cancels any pending probe. The heartbeat stops in both cases.
                    if (currentState.loadState is RoomLoadState.Success) {
                        playbackSessionCoordinator.beginSessionProbe()
                    } else {
                        playbackSessionCoordinator.cancelSessionProbe()
                    }
                    playbackSessionCoordinator.stopHeartbeat(sendInactive = false)
                }
                when (connState) {
                    is WsConnectionState.Disconnected -> {
                        // 直播已结束时不再显示「重连中」，直接展示"直播已结束"UI
                        if (currentState.room?.status == LiveRoomStatus.ENDED) {
                            // An ended live suppresses the reconnecting flag and shows the ended
                            // message instead.
                            updateState { copy(showReconnectTip = false, realtimeConnectionError = null, errorMessage = "直播已结束") }
                        } else {
                            updateState { copy(showReconnectTip = true) }
                        }
                    }
                    // Unlike a kick, an exhausted reconnect keeps the room and offers a manual
                    // retry of the realtime connection.
                    WsConnectionState.ReconnectExhausted -> {
                        // 连接已终止
                        updateState {
                            copy(
                                showReconnectTip = false,
                                realtimeConnectionError = "实时互动连接失败，请稍后重试",
                            )
                        }
                    }
                    WsConnectionState.Connecting -> {
                        // A first connection sets the same flag as a reconnect, so the UI shows
                        // one indicator for both.
                        updateState { copy(showReconnectTip = true) }
                    }
                    WsConnectionState.Connected -> {
                        // Clears the connection error that a failed retry may have left.
                        updateState { copy(showReconnectTip = false, realtimeConnectionError = null) }
                    }
                }
            }
        }
    }

    /*
     * Turns realtime WebSocket events into live-room state and tears the room down when the connection
     * is kicked or the app login changes. handleWsEvent filters each event by load state, room id,
     * playback synchronization and room session before acting on it. Background work it launches
     * captures currentRoomId and roomTransitionId first. appSessionBindingState keeps the identity the
     * app last reported apart from the identity the room was bound to, and changes it with
     * compare-and-set loops. Both teardown paths bump roomTransitionId, cancel jobs and pending
     * requests, stop the heartbeat and disconnect the socket, but only the session-change path clears
     * the room's data.
     */
    /**
     * Both teardown paths increment this, so a copy captured before a teardown no longer equals
     * the current value.
     */
    /**
     * hasObserved stays false until the first onAppSessionObserved call; observedIdentity is the
     * latest reported login, boundIdentity the one the open room was bound to.
     */




    /**
     * Cleared when the app session changes but kept after a kick.
     */
    internal fun handleWsEvent(event: WsEvent) {
        if (currentRoomId <= 0L || !currentState.acceptsRealtimeEvent(event)) return
        val eventContext = event.context
        // A context room id of zero or less counts as unstamped, so the event is still accepted.
        if (eventContext.roomId > 0L && eventContext.roomId != currentRoomId) return
        // While the playback session is synchronizing, only price, heartbeat,
        // room-status and kick events are handled.
        if (playbackSessionCoordinator.isSessionSynchronizing() &&
            event !is WsEvent.GoldPrice &&
            event !is WsEvent.WatchHeartbeatAck &&
            event !is WsEvent.RoomStatus &&
            event !is WsEvent.Kicked
        ) return

        // Drop events stamped with a different session of this room.
        if (event !is WsEvent.RoomStatus && event !is WsEvent.WatchHeartbeatAck) {
            val currentRoom = currentState.room
            val activeSessionId = currentRoom?.currentSessionId ?: 0L
            // Zero on either side means the session is unknown and the event passes; for example
            // event session 8 against active session 7 is dropped, while 0 against 7 passes.
            if (
                eventContext.roomSessionId > 0L &&
                activeSessionId > 0L &&
                eventContext.roomSessionId != activeSessionId
            ) {
                return
            }
        }

        when (event) {
            is WsEvent.Chat -> {
                // The pending chat is confirmed before the message is appended to the list.
                confirmPendingWebSocketChat(event)
                appendMessage(event.message)
            }
            is WsEvent.UserJoin -> {
                appendMessage(systemMsg(ChatMessageType.USER_JOIN, "${event.nickname} 进入直播间"))
            }
            is WsEvent.UserLeave -> Unit
            is WsEvent.Like -> showRemoteLikeBurst(event)
            is WsEvent.OnlineCount -> updateState { copy(onlineCount = event.count) }
            is WsEvent.WatchHeartbeatAck -> {
                playbackSessionCoordinator.onHeartbeatAck(event.roomSessionId)
            }
            is WsEvent.RoomStatus -> {
                // RoomStatus carries its own room id, checked on top of the context check above.
                if (event.roomId > 0L && event.roomId != currentRoomId) return
                val activeSessionId = currentState.room?.currentSessionId ?: 0L
                // Non-null only in Replay; for example Replay with session 5 gives 5, while
                // Success gives null.
                val replaySessionId = activeSessionId.takeIf { currentState.loadState is RoomLoadState.Replay }
                when (event.status) {
                    LiveRoomStatus.LIVING.code -> {
                        refreshLivingRoom(event.roomSessionId, replaySessionId)
                    }
                    LiveRoomStatus.ENDED.code -> {
                        // A snapshot refresh happens only outside replay and when the ended
                        // session matches the active one or either id is unknown; ended session 9
                        // against active session 7 is ignored.
                        if (replaySessionId == null &&
                            (event.roomSessionId <= 0L || activeSessionId <= 0L || event.roomSessionId == activeSessionId)
                        ) {
                            // Room and transition ids are read before launching, so the IO
                            // coroutine works with the values from dispatch time even if a
                            // teardown changes the fields meanwhile.
                            val roomId = currentRoomId
                            val transitionId = roomTransitionId
                            launch(dispatchers.io) {
                                refreshRoomSnapshot(roomId, transitionId)
                            }
                        }
                    }
                }
            }
            is WsEvent.Explaining -> {
                markLiveCommerceEvent()
                onExplainingChanged(event.goodsId)
            }
            is WsEvent.Bubbling -> {
                markLiveCommerceEvent()
                onBubblingChanged(event.goodsId)
            }
            is WsEvent.GoodsChanged -> {
                markLiveCommerceEvent()
                // Captured for the same reason as in the ENDED branch.
                val roomId = currentRoomId
                val transitionId = roomTransitionId
                launch(dispatchers.io) { reloadGoods(roomId, transitionId) }
            }
            is WsEvent.OrderPaid -> {
                appendMessage(systemMsg(ChatMessageType.ORDER_PAID, "${event.nickname} 刚刚购买了 ${event.goodsTitle}"))
            }
            is WsEvent.MemberBanned -> handleMemberBanned(event)
            is WsEvent.GoldPrice -> applyMetalPrices(event.snapshot, replaceEqualTimestamp = true)
            is WsEvent.Kicked -> suspendRoomAfterKick(event.content ?: "您已在其他地方登录")
            is WsEvent.Error -> handleWebSocketError(event.content)
        }
    }

    /**
     * Only rooms that finished loading as live or waiting accept a realtime connection.
     */
    internal fun LiveRoomState.acceptsRealtimeConnection(): Boolean =
        loadState is RoomLoadState.Success || loadState is RoomLoadState.Waiting

    /**
     * Loading, SessionChanged and Error states reject every event.
     */
    private fun LiveRoomState.acceptsRealtimeEvent(event: WsEvent): Boolean {
        return when (loadState) {
            is RoomLoadState.Success -> true
            // A waiting room skips chat, join/leave, like, order and heartbeat events.
            is RoomLoadState.Waiting -> event !is WsEvent.Chat &&
                event !is WsEvent.UserJoin &&
                event !is WsEvent.UserLeave &&
                event !is WsEvent.Like &&
                event !is WsEvent.OrderPaid &&
                event !is WsEvent.WatchHeartbeatAck
            // Ended and replay rooms only react to room status changes.
            is RoomLoadState.Ended, is RoomLoadState.Replay -> event is WsEvent.RoomStatus
            is RoomLoadState.Loading,
            is RoomLoadState.SessionChanged,
            is RoomLoadState.Error -> false
        }
    }

    // Tears down the room after this connection was kicked and shows the message as an error.
    private fun suspendRoomAfterKick(message: String) {
        previewLoader.cancel()
        // Unlike the session-change path, this keeps currentRoomId, the share code, the client
        // session id, the expected goods ids and pending bans, and patches state instead of
        // replacing it.
        roomTransitionId += 1L
        roomTransitionJob?.cancel()
        roomTransitionJob = null
        invalidateRealtimeRetry()
        invalidateReplayRefresh()
        replayRefreshConsumedSinceLastStart = false
        cancelPendingMessageBackfill()
        passiveRoomPollJob?.cancel()
        passiveRoomPollJob = null
        invalidateGoodsRequests()
        invalidateShareRequest()
        cancelPendingChat()
        resetPendingLikes()
        playbackSessionCoordinator.stopHeartbeat(sendInactive = false)
        playbackSessionCoordinator.cancelSessionProbe()
        // The socket is disconnected only after all jobs and pending requests have been cancelled.
        webSocket.disconnect()
        updateState {
            copy(
                loadState = RoomLoadState.Error(message),
                connected = false,
                shareInfo = null,
                goodsPanelOpen = false,
                isFollowLoading = false,
                floatingLikes = emptyList(),
                emojiPanelOpen = false
            )
        }
    }

    /**
     * The retry loop repeats until the compare-and-set succeeds, so a boundIdentity written
     * concurrently is not overwritten. The room is then suspended if it is bound to a different
     * identity or if nothing is bound and the app reports no login: bound A and observed B gives
     * the "changed" message, bound null and observed null gives the "expired" message, and bound
     * null and observed A does nothing.
     */
    internal fun onAppSessionObserved(identity: AppSessionIdentity?) {
        val stateFlow = appSessionBindingState
        while (true) {
            val current = stateFlow.value
            if (stateFlow.compareAndSet(
                    current,
                    current.copy(hasObserved = true, observedIdentity = identity)
                )
            ) {
                break
            }
        }
        // Reads the value again after the loop, so a concurrent bind is taken into account.
        val boundIdentity = appSessionBindingState.value.boundIdentity
        if (currentRoomId > 0L &&
            (
                (boundIdentity != null && identity != boundIdentity) ||
                    (boundIdentity == null && identity == null)
                )
        ) {
            suspendRoomAfterAppSessionChange(
                if (identity != null) "登录状态已变化，请重新进入直播间"
                else "登录状态已失效，请重新登录"
            )
        }
    }

    // Returns true while no app session has been observed yet.
    internal fun bindObservedAppSessionIfAvailable(roomId: Long, transitionId: Long): Boolean {
        val state = appSessionBindingState.value
        if (!state.hasObserved) return true
        val observed = state.observedIdentity
        // No observed identity means logged out; the room is suspended only if this transition is
        // still current, and false is returned either way.
        if (observed == null) {
            if (isCurrentTransition(roomId, transitionId)) {
                suspendRoomAfterAppSessionChange("登录状态已失效，请重新登录")
            }
            return false
        }
        return bindRoomToAppSession(observed, roomId, transitionId)
    }

    internal fun bindRoomToAppSession(
        identity: AppSessionIdentity,
        roomId: Long,
        transitionId: Long
    ): Boolean {
        // The loop exits with false as soon as the transition is stale, for example after a
        // teardown bumped roomTransitionId.
        while (isCurrentTransition(roomId, transitionId)) {
            val current = appSessionBindingState.value
            // Conflict when the given identity differs from the observed one, or when the room is
            // already bound to someone else.
            if (
                (current.hasObserved && current.observedIdentity != identity) ||
                (current.boundIdentity != null && current.boundIdentity != identity)
            ) {
                suspendRoomAfterAppSessionChange("登录状态已变化，请重新进入直播间")
                return false
            }
            // When the room is already bound to this identity, no write is needed; a failed
            // compare-and-set re-reads the state on the next pass.
            if (current.boundIdentity != identity &&
                !appSessionBindingState.compareAndSet(
                    current,
                    current.copy(boundIdentity = identity)
                )
            ) {
                continue
            }
            // Keeps the user id in state in step with the bound identity, updating it only when it
            // differs.
            if (currentState.currentUserId != identity.userId) {
                updateState { copy(currentUserId = identity.userId) }
            }
            return true
        }
        return false
    }

    /**
     * True only when bound to this identity and the app has reported either nothing yet or the
     * same identity.
     */
    internal fun isCurrentAppSessionBinding(identity: AppSessionIdentity): Boolean {
        val state = appSessionBindingState.value
        return state.boundIdentity == identity &&
            (!state.hasObserved || state.observedIdentity == identity)
    }

    internal fun suspendRoomAfterAppSessionChange(message: String) {
        // The preview load is cancelled even when no room is open.
        previewLoader.cancel()
        // With no room open, nothing else is torn down.
        if (currentRoomId <= 0L) return
        roomTransitionId += 1L
        roomTransitionJob?.cancel()
        roomTransitionJob = null
        invalidateRealtimeRetry()
        invalidateReplayRefresh()
        cancelPendingMessageBackfill()
        passiveRoomPollJob?.cancel()
        passiveRoomPollJob = null
        invalidateGoodsRequests()
        invalidateShareRequest()
        cancelPendingChat()
        resetPendingLikes()
        playbackSessionCoordinator.stopHeartbeat(sendInactive = false)
        // Unlike the kick path, this clears per-room data and the binding, so the next room must
        // bind again.
        pendingMemberBanByUserId.clear()
        appSessionBindingState.update { it.copy(boundIdentity = null) }
        currentShareCode = ""
        clientSessionId = ""
        expectedExplainingGoodsId = 0L
        expectedBubblingGoodsId = 0L
        playbackSessionCoordinator.cancelSessionProbe()
        webSocket.disconnect()
        updateState {
            // The whole state is replaced with a fresh LiveRoomState, so every field other than
            // the error falls back to its default.
            LiveRoomState(loadState = RoomLoadState.Error(message))
        }
    }

    /*
     * Drives a live room screen's move from an ended broadcast into replay playback and back.
     * startReplay works only from Ended and tears down all live-side work before switching to Replay.
     * retryReplay and autoRefreshExhaustedReplay refresh the room snapshot in the background while in
     * Replay. exitReplay returns to Ended and resumes passive polling. The room id, transition id,
     * refresh revision and the once-per-start flag are shared across these calls.
     */
    /**
     * Limits the automatic refresh to once per replay start; both startReplay and exitReplay clear
     * it.
     */
    private fun startReplay() {
        if (currentState.loadState !is RoomLoadState.Ended) return
        // A blank replay URL only sets an error message and leaves the room in Ended with nothing
        // torn down.
        if (currentState.replayUrl.isBlank()) {
            updateState {
                it.copy(
                    errorMessage = "回放尚未生成",
                )
            }
            return
        }
        // Stops every live-side task before entering replay: preview, passive polling, any pending
        // replay refresh, realtime retry, goods and share requests, message backfill, heartbeat,
        // session probe and the chat socket.
        previewLoader.cancel()
        passiveRoomPollJob?.cancel()
        passiveRoomPollJob = null
        invalidateReplayRefresh()
        replayRefreshConsumedSinceLastStart = false
        invalidateRealtimeRetry()
        invalidateGoodsRequests()
        invalidateShareRequest()
        cancelPendingMessageBackfill()
        playbackSessionCoordinator.stopHeartbeat(sendInactive = true)
        playbackSessionCoordinator.cancelSessionProbe()
        webSocket.disconnect()
        // Clears the live stream fields and leaves replayPlaying false, so replay begins in a
        // not-playing state.
        updateState {
            it.copy(
                loadState = RoomLoadState.Replay,
                isPlaybackActive = false,
                showReconnectTip = false,
                connected = false,
                replayPlaybackRevision = it.replayPlaybackRevision + 1,
                isLivePlaybackAllowed = false,
                livePlaybackRefreshError = null,
                isReplayRefreshing = false,
                goodsPanelOpen = false,
                emojiPanelOpen = false,
                isBuffering = false,
                floatingLikes = emptyList(),
            )
        }
    }

    private fun retryReplay() {
        val current = currentState
        // Ignored outside Replay or while a refresh is already running, so refreshes never
        // overlap.
        if (current.loadState !is RoomLoadState.Replay || current.isReplayRefreshing) return
        val roomId = currentRoomId.takeIf { it > 0L } ?: return
        // The transition id and the revision are read before the launch, so the coroutine carries
        // the values from this call.
        val transitionId = roomTransitionId
        replayRefreshJob?.cancel()
        replayRefreshRevision += 1L
        val replayRevision = replayRefreshRevision
        updateState { it.copy(isReplayRefreshing = true, errorMessage = null) }
        replayRefreshJob = launch(dispatchers.io) {
            refreshRoomSnapshot(roomId, transitionId, replayRevision)
        }
    }

    /** Refreshes the replay at most once per replay start when playback of the current revision is exhausted. */
    private fun autoRefreshExhaustedReplay(playbackRevision: Long) {
        val current = currentState
        // Skips a stale playback revision, a blank URL, a refresh already in flight, a
        // backgrounded app, and a refresh already used since the last start.
        if (
            current.loadState !is RoomLoadState.Replay ||
            playbackRevision != current.replayPlaybackRevision ||
            current.replayUrl.isBlank() ||
            current.isReplayRefreshing ||
            lifecycleState.value == AppLifecycleState.BACKGROUND ||
            replayRefreshConsumedSinceLastStart
        ) {
            return
        }
        // Set before retryReplay runs, so an attempt that retryReplay rejects, for example when
        // the room id is 0, still uses up the one automatic refresh.
        replayRefreshConsumedSinceLastStart = true
        retryReplay()
    }

    private fun exitReplay() {
        if (currentState.loadState !is RoomLoadState.Replay) return
        invalidateReplayRefresh()
        replayRefreshConsumedSinceLastStart = false
        updateState {
            it.copy(
                loadState = RoomLoadState.Ended,
                isReplayRefreshing = false,
            )
        }
        // Polling restarts with the current room and transition ids.
        startPassiveRoomPolling(currentRoomId, roomTransitionId)
    }

    /*
     * Refreshes a live room from the room-detail service and decides whether the screen stays live,
     * switches to a new session, or stops because the session does not match. Each refresh captures
     * the room id and transition id at the start and runs on the IO dispatcher. After every suspending
     * call it rechecks those ids and a refresh revision, so results from an earlier room or from a
     * refresh that a newer one has overtaken are dropped. On success it stores the live token, resets
     * per-session state when the session id changes, reconnects the chat socket if needed, and
     * restarts the heartbeat through the playback coordinator. The coordinator must be assigned before
     * any refresh reaches a success path.
     */
    /**
     * Screen state lives in the MviViewModel base and starts from a default LiveRoomState;
     * lifecycleState is read once per successful refresh to set inForeground.
     */


    /**
     * An expectedSessionId of 0 or less accepts any live session. A non-null replaySourceSessionId
     * marks a refresh started from replay, which proceeds only if the room is now live in a
     * different session.
     */
    private fun refreshLivingRoom(expectedSessionId: Long, replaySourceSessionId: Long? = null) {
        val targetRoomId = currentRoomId
        val targetTransitionId = roomTransitionId
        launch(dispatchers.io) {
            // Taken inside the coroutine; isLatestRoomRefresh later rejects this result if another
            // refresh has taken a newer revision.
            val revision = nextRoomRefreshRevision()
            when (val detailResult = getRoomDetail(targetRoomId)) {
                is ApiResult.Success -> {
                    // The detail call suspends, so the user may have changed room or started
                    // another refresh meanwhile; a stale result leaves state untouched.
                    if (
                        !isCurrentTransition(targetRoomId, targetTransitionId) ||
                        !isLatestRoomRefresh(revision)
                    ) {
                        return@launch
                    }
                    val detail = detailResult.data
                    if (replaySourceSessionId != null) {
                        // Reads live state rather than a captured copy, so a screen that has
                        // already left replay stops here.
                        val replaySourceState = currentState
                        if (replaySourceState.loadState !is RoomLoadState.Replay) {
                            return@launch
                        }
                        val replaySourceRoom = replaySourceState.room
                        // Continues only if the same replay session is still shown, the room is
                        // now LIVING, and both session ids are positive.
                        if (
                            replaySourceRoom?.currentSessionId != replaySourceSessionId ||
                            detail.room.status != LiveRoomStatus.LIVING ||
                            replaySourceSessionId <= 0L ||
                            detail.room.currentSessionId <= 0L
                        ) {
                            return@launch
                        }
                        val livingSessionId = detail.room.currentSessionId
                        // Example: replay of session 7 with detail live session 8 continues when
                        // expected is 0 but stops when expected is 9; detail still at 7 stops
                        // because nothing is new.
                        if (
                            livingSessionId == replaySourceSessionId ||
                            (expectedSessionId > 0L && livingSessionId != expectedSessionId)
                        ) {
                            return@launch
                        }
                        // Accepting the switch invalidates other replay refreshes and clears the
                        // consumed flag.
                        invalidateReplayRefresh()
                        replayRefreshConsumedSinceLastStart = false
                    }
                    // A failed fetch or a blank token gives null; the refresh still continues and
                    // falls back to the stored token below.
                    val token = getLiveSession(false)
                        .let { (it as? ApiResult.Success)?.data?.token }
                        ?.takeIf(String::isNotBlank)
                    // Checked again because getLiveSession also suspends.
                    if (
                        !isCurrentTransition(targetRoomId, targetTransitionId) ||
                        !isLatestRoomRefresh(revision)
                    ) {
                        return@launch
                    }
                    token?.let { scopedToken -> updateState { it.copy(liveToken = scopedToken) } }
                    // Captured before any state update, so the comparison below uses the session
                    // shown before this refresh.
                    val previousSessionId = currentState.room?.currentSessionId ?: 0L
                    val wasSuccess = currentState.loadState is RoomLoadState.Success
                    // The detail reports a positive session other than the expected one, so
                    // playback stops with an error message and the room data is left unchanged for
                    // a retry.
                    if (
                        expectedSessionId > 0L &&
                        detail.room.currentSessionId > 0L &&
                        detail.room.currentSessionId != expectedSessionId
                    ) {
                        updateState {
                            it.copy(
                                isPlaybackActive = false,
                                isLivePlaybackAllowed = false,
                                isLivePlaybackRefreshing = false,
                                livePlaybackRefreshError = "直播场次尚未同步，请重试",
                            )
                        }
                        return@launch
                    }
                    // When true, all realtime work for the old session is cancelled before state
                    // moves to SessionChanged, so no pending request, chat, like or heartbeat can
                    // write into the new state.
                    if (isExpectedSessionMismatch(detail.room.currentSessionId)) {
                        invalidateRealtimeRetry()
                        invalidateGoodsRequests()
                        invalidateShareRequest()
                        cancelPendingMessageBackfill()
                        cancelPendingChat()
                        resetPendingLikes()
                        playbackSessionCoordinator.stopHeartbeat(false)
                        playbackSessionCoordinator.cancelSessionProbe()
                        webSocket.disconnect()
                        // Keeps the new room and anchor data but clears replay URL, share info,
                        // panels and likes.
                        updateState {
                            it.copy(
                                loadState = RoomLoadState.SessionChanged,
                                room = detail.room,
                                anchorNickname = detail.anchorNickname,
                                anchorAvatar = detail.anchorAvatar,
                                replayUrl = "",
                                isGoodsLoading = false,
                                goodsLoadError = null,
                                isBuffering = false,
                                isPlaybackActive = false,
                                isLivePlaybackAllowed = false,
                                isLivePlaybackRefreshing = false,
                                livePlaybackRefreshError = null,
                                isLiveSessionInvalid = false,
                                goodsPanelOpen = false,
                                emojiPanelOpen = false,
                                shareInfo = null,
                                floatingLikes = emptyList(),
                            )
                        }
                        return@launch
                    }
                    // A true result means the non-living room was applied to state and this
                    // refresh ends.
                    if (applyNonLivingRoomSnapshot(detail, targetRoomId, targetTransitionId)) return@launch
                    val hasCurrentSessionId = detail.room.currentSessionId > 0L
                    // Example: previous 0 on first load and detail 5 counts as changed; a detail
                    // session of 0 never does.
                    val sessionChangedOnDetail = hasCurrentSessionId &&
                        detail.room.currentSessionId != previousSessionId
                    if (sessionChangedOnDetail) {
                        resetPendingLikes()
                        // Stop the previous session's heartbeat before switching to the new session.
                        playbackSessionCoordinator.stopHeartbeat(true)
                        resetConnectionAttributionForNewSession()
                    }
                    // Set before updateState so the lambda can select from the kept goods; after a
                    // session change both selections are null until goods reload.
                    expectedExplainingGoodsId = detail.explainingGoods?.id ?: 0L
                    expectedBubblingGoodsId = detail.bubblingGoods?.id ?: 0L
                    // Example: same session 5 keeps goods, messages and panels; a move from 5 to 6
                    // clears them all.
                    updateState { current ->
                        current.copy(
                            loadState = RoomLoadState.Success,
                            room = detail.room,
                            onlineCount = detail.onlineCount,
                            totalViews = detail.totalViews,
                            anchorNickname = detail.anchorNickname,
                            anchorAvatar = detail.anchorAvatar,
                            explainingGoods = if (sessionChangedOnDetail) null else current.goods.firstOrNull { it.id == expectedExplainingGoodsId },
                            bubblingGoods = if (sessionChangedOnDetail) null else current.goods.firstOrNull { it.id == expectedBubblingGoodsId },
                            replayUrl = detail.replayUrl,
                            goods = if (sessionChangedOnDetail) emptyList() else current.goods,
                            messages = if (sessionChangedOnDetail) emptyList() else current.messages,
                            featuredDismissed = if (sessionChangedOnDetail) false else current.featuredDismissed,
                            floatingLikes = if (sessionChangedOnDetail) emptyList() else current.floatingLikes,
                            goodsPanelOpen = if (sessionChangedOnDetail) false else current.goodsPanelOpen,
                            emojiPanelOpen = if (sessionChangedOnDetail) false else current.emojiPanelOpen,
                            shareInfo = if (sessionChangedOnDetail) null else current.shareInfo,
                            isGoodsLoading = if (sessionChangedOnDetail) false else current.isGoodsLoading,
                            goodsLoadError = if (sessionChangedOnDetail) null else current.goodsLoadError,
                            isPlaybackActive = if (sessionChangedOnDetail) false else current.isPlaybackActive,
                            isLivePlaybackAllowed = lifecycleState.value != AppLifecycleState.BACKGROUND,
                            isLivePlaybackRefreshing = false,
                            livePlaybackRefreshError = null,
                        )
                    }
                    val sessionChanged = sessionChangedOnDetail
                    // Goods reload only on a session change; a same-session refresh keeps the
                    // current list.
                    if (sessionChanged) reloadGoods(targetRoomId, targetTransitionId)
                    // Follow and balance state plus the room extras load on the first success or a
                    // new session, with the extras in a separate coroutine.
                    if (sessionChanged || !wasSuccess) {
                        loadAnchorFollowAndBalance(detail.room.anchorMemberId, targetRoomId, targetTransitionId)
                        launch(dispatchers.io) { loadMetalPrices(targetRoomId, targetTransitionId) }
                    }
                    // A freshly fetched token wins; otherwise the token from an earlier refresh is
                    // reused.
                    val nextToken = token ?: currentState.liveToken
                    // Connects on a session change, on the first success, or when the socket is
                    // not connected.
                    if (
                        !nextToken.isNullOrBlank() &&
                        (sessionChanged || !wasSuccess || !currentState.connected)
                    ) {
                        connectWs(targetRoomId, nextToken)
                    } else if (playbackSessionCoordinator.isSessionProbePending()) {
                        // No new connection is made here, so run the pending session probe now.
                        playbackSessionCoordinator.requestSessionProbe()
                    }
                    // Reached on every success path that got this far, including same-session
                    // refreshes.
                    playbackSessionCoordinator.startHeartbeat()
                }
                else -> {
                    // A failure for a stale room or transition is ignored; the error is shown only
                    // if this is still the latest refresh, so an older failure cannot override a
                    // newer result.
                    if (!isCurrentTransition(targetRoomId, targetTransitionId)) return@launch
                    if (isLatestRoomRefresh(revision)) {
                        updateState {
                            it.copy(
                                isPlaybackActive = false,
                                isLivePlaybackAllowed = false,
                                isLivePlaybackRefreshing = false,
                                livePlaybackRefreshError = "直播状态刷新失败，请重试",
                            )
                        }
                    }
                }
            }
        }
    }

    /*
     * Drives a live room screen's state for rooms that are not currently live and refreshes the room
     * when the app returns to the foreground. When a room snapshot reports SCHEDULED or ENDED, it
     * cancels pending realtime, goods, share, chat and like work, stops the playback heartbeat,
     * rewrites the state, and starts a single shared polling job. That job keeps refreshing the
     * snapshot until the load state leaves Waiting or Ended or the room transition changes.
     * currentRoomId and roomTransitionId are compared against the values captured when async work was
     * launched, so refreshes started for an older room are dropped.
     */
    /**
     * Goods ids from the latest ended snapshot; 0 when the snapshot has no such goods.
     */
    /**
     * Captured when refresh and polling work is launched and checked again through
     * isCurrentTransition, so work started before a room change cannot keep running.
     */
    /**
     * At most one poll loop runs at a time for the whole view model.
     */
    /**
     * Returns true when a SCHEDULED or ENDED snapshot was fully applied here, and false for LIVING
     * so the caller takes the live path instead.
     */
    private fun applyNonLivingRoomSnapshot(detail: RoomDetail, roomId: Long, transitionId: Long): Boolean {
        when (detail.room.status) {
            LiveRoomStatus.SCHEDULED -> {
		invalidateRealtimeRetry()
		invalidateGoodsRequests()
		invalidateShareRequest()
		cancelPendingMessageBackfill()
		cancelPendingChat()
		resetPendingLikes()
		// Passing postLeave = false stops the heartbeat without posting a leave.
		playbackSessionCoordinator.stopHeartbeat(sendInactive = false)
		playbackSessionCoordinator.cancelSessionProbe()
                updateState {
                    copy(
                        loadState = RoomLoadState.Waiting,
                        room = detail.room,
                        onlineCount = detail.onlineCount,
                        totalViews = detail.totalViews,
                        anchorNickname = detail.anchorNickname,
                        anchorAvatar = detail.anchorAvatar,
                        replayUrl = detail.replayUrl,
                        errorMessage = null,
                        livePlaybackRefreshError = null,
                        isPlaybackActive = false,
                        isBuffering = false,
                        isLivePlaybackAllowed = false,
                        isLivePlaybackRefreshing = false,
                        isChatSending = false,
                        floatingLikes = emptyList(),
                        chatInput = "",
                        messages = emptyList()
                    )
                }
                // Polling starts only after the state becomes Waiting, because the poll loop exits
                // as soon as it sees any other load state.
                startPassiveRoomPolling(roomId, transitionId)
                return true
            }

            LiveRoomStatus.ENDED -> {
		invalidateRealtimeRetry()
		invalidateGoodsRequests()
		invalidateShareRequest()
		cancelPendingMessageBackfill()
		cancelPendingChat()
		resetPendingLikes()
		playbackSessionCoordinator.stopHeartbeat(sendInactive = false)
		playbackSessionCoordinator.cancelSessionProbe()
                // Only the ENDED branch disconnects the websocket; the SCHEDULED branch leaves it
                // connected.
                webSocket.disconnect()
                expectedExplainingGoodsId = detail.explainingGoods?.id ?: 0L
                expectedBubblingGoodsId = detail.bubblingGoods?.id ?: 0L
                updateState {
                    copy(
                        loadState = RoomLoadState.Ended,
                        room = detail.room,
                        onlineCount = detail.onlineCount,
                        totalViews = detail.totalViews,
                        anchorNickname = detail.anchorNickname,
                        anchorAvatar = detail.anchorAvatar,
                        replayUrl = detail.replayUrl,
                        errorMessage = null,
                        livePlaybackRefreshError = null,
                        isReplayRefreshing = false,
                        isPlaybackActive = false,
                        isBuffering = false,
                        isLivePlaybackAllowed = false,
                        isLivePlaybackRefreshing = false,
                        bubblingGoods = null,
                        isChatSending = false,
                        floatingLikes = emptyList(),
                        chatInput = "",
                        messages = emptyList()
                    )
                }
                startPassiveRoomPolling(roomId, transitionId)
                return true
            }

            // The when covers every status, so the function always returns a value.
            LiveRoomStatus.LIVING -> return false
        }
    }

    /**
     * Called when the app comes back to the foreground; it ignores Loading, error and other
     * states.
     */
    private fun refreshRoomAfterForeground() {
        val roomId = currentRoomId
        if (roomId <= 0L) return
        val loadState = currentState.loadState
        if (loadState is RoomLoadState.Success) {
            // A room that loaded successfully is rechecked by the playback coordinator instead of
            // being refetched here.
            playbackSessionCoordinator.validateCurrentLivingRoomBeforePlayback()
            return
        }
        when (loadState) {
            is RoomLoadState.Waiting, is RoomLoadState.Ended -> {
                // The current transition id is captured now, so a room switch during the IO call
                // makes the refresh stale.
                val transitionId = roomTransitionId
                launch(dispatchers.io) {
                    refreshRoomSnapshot(roomId, transitionId)
                }
            }
            else -> Unit
        }
    }

    // Periodically refreshes a waiting or ended room, skipping refreshes while the app is in the background.
    internal fun startPassiveRoomPolling(roomId: Long, transitionId: Long) {
        // A poll job that is still running is kept, even if it was started with a different roomId
        // or transitionId.
        if (passiveRoomPollJob?.isActive == true) return
        passiveRoomPollJob?.cancel()
        passiveRoomPollJob = launch(dispatchers.io) {
            while (isActive && isCurrentTransition(roomId, transitionId)) {
                when (currentState.loadState) {
                    is RoomLoadState.Waiting, is RoomLoadState.Ended -> Unit
                    else -> return@launch
                }
                // The first refresh comes 15 seconds after polling starts, and each later one 15
                // seconds after the previous one.
                delay(PASSIVE_ROOM_POLL_INTERVAL_MS)
                // In the background the loop keeps waiting but skips the network refresh.
                if (lifecycleState.value != AppLifecycleState.BACKGROUND) {
                    refreshRoomSnapshot(roomId, transitionId)
                }
            }
        }
    }

    /*
     * Refreshes a live room from the room detail and live session calls and merges the result into
     * screen state, with a different path for each room status. LIVING merges server data with local
     * state, then starts the socket, a goods reload and the heartbeat. SCHEDULED and ENDED stop
     * realtime work and hand the room to passive polling or a replay entry. Every response is checked
     * against the room, the transition id, a refresh revision and an optional replay retry revision
     * after each suspension. This way a stale response never overwrites newer state.
     */
    /**
     * The lifecycle flow is only read for its current value in this code, to decide whether a failed
     * foreground refresh should show a message.
     */
    // ── 直播间刷新 ────────────────────────────────────────────────────────
    /**
     * Set from the goods a LIVING or ENDED snapshot reports; a null goods item is stored as 0.
     */
    /**
     * transitionId and replayRetryRevision tie a call to the navigation or replay retry that
     * started it. foregroundValidation marks a check when the app returns to the foreground. Such
     * a check keeps the pending replay entry and transient message. Besides a current replay
     * retry, it is the only case where a failed fetch is reported.
     */
    internal suspend fun refreshRoomSnapshot(
        roomId: Long,
        transitionId: Long,
        replayRetryRevision: Long? = null,
        foregroundValidation: Boolean = false,
    ) {
        // Taken before the network call, so a refresh that starts later holds a newer revision and
        // its result wins over this one.
        val refreshRevision = nextRoomRefreshRevision()
        when (val result = getRoomDetail(roomId)) {
            is ApiResult.Success -> {
                // If any of these checks fails, the result is dropped without touching state,
                // because the room, transition, refresh or replay retry it belongs to is no longer
                // current.
                if (!isCurrentTransition(roomId, transitionId)) return
                if (!isLatestRoomRefresh(refreshRevision)) return
                if (!isRoomRefreshStateCurrent(roomId, transitionId, replayRetryRevision)) return
                val detail = result.data
                // The session token is optional: a failed call or a blank token gives null, and
                // the refresh goes on with the token already in state.
                val liveToken = (getLiveSession(false) as? ApiResult.Success)?.data
                    ?.token
                    ?.takeIf { it.isNotBlank() }
                // Checked again because the session call suspended, and the room or refresh may
                // have changed while it ran.
                if (!isCurrentTransition(roomId, transitionId)) return
                if (!isLatestRoomRefresh(refreshRevision)) return
                if (!isRoomRefreshStateCurrent(roomId, transitionId, replayRetryRevision)) return
                // Only a non-null token replaces the stored one, so a failed session call keeps
                // the previous token.
                liveToken?.let { token ->
                    updateState { copy(liveToken = token) }
                }
                // On a session mismatch, all realtime work stops and the socket is dropped. The
                // room shows as loaded but idle, with a prompt to enter again, rather than joining
                // a different session.
                if (isExpectedSessionMismatch(detail.room.currentSessionId)) {
                    invalidateRealtimeRetry()
                    invalidateGoodsRequests()
                    invalidateShareRequest()
                    cancelPendingMessageBackfill()
                    cancelPendingChat()
                    resetPendingLikes()
                    playbackSessionCoordinator.stopHeartbeat(false)
                    playbackSessionCoordinator.cancelSessionProbe()
                    webSocket.disconnect()
                    updateState {
                        detail.sessionChangedSnapshot(this).copy(
                            explainingGoods = null,
                            bubblingGoods = null,
                            connected = false,
                            snackMessage = "房间会话已同步，请重试进入直播",
                        )
                    }
                    return
                }

                // A missing room counts as session 0. Example: state has no room and the detail
                // reports session 42, so isNewSession is true. A detail reporting session 0 is
                // never new.
                val roomSessionId = currentState.room?.currentSessionId ?: 0L
                val isNewSession = detail.room.currentSessionId > 0L &&
                    detail.room.currentSessionId != roomSessionId
                when (detail.room.status) {
                    LiveRoomStatus.LIVING -> {
                        // Read before the update below, so it tells whether an earlier load had
                        // already succeeded.
                        val hadSuccessfulRoom = currentState.loadState is RoomLoadState.Success
                        if (isNewSession) {
                            // 新场次开始：重置上一场次遗留的状态。
                            playbackSessionCoordinator.resetPlaybackRefreshBudget()
                            resetPendingLikes()
                            playbackSessionCoordinator.stopHeartbeat(true)
                            resetConnectionAttributionForNewSession()
                        }
                        // A missing goods item becomes 0.
                        expectedExplainingGoodsId = detail.explainingGoods?.id ?: 0L
                        expectedBubblingGoodsId = detail.bubblingGoods?.id ?: 0L
                        updateState {
                            // Within the same session, goods already in state are kept and the
                            // snapshot only fills an empty slot. A new session takes the snapshot
                            // as is, even null, and clears the metal prices; the metal price load
                            // launched below also runs in that case.
                            detail.liveSnapshot(this, resetInteraction = isNewSession).copy(
                                explainingGoods = if (isNewSession) {
                                    detail.explainingGoods
                                } else {
                                    this.explainingGoods ?: detail.explainingGoods
                                },
                                bubblingGoods = if (isNewSession) {
                                    detail.bubblingGoods
                                } else {
                                    this.bubblingGoods ?: detail.bubblingGoods
                                },
                                anchorFollowed = this.anchorFollowed,
                                isFollowLoading = this.isFollowLoading,
                                metalPrices = if (isNewSession) null else this.metalPrices,
                                connected = if (isNewSession) false else this.connected,
                                // A foreground check keeps the snack message; any other refresh
                                // keeps it too unless the session changed.
                                snackMessage = if (foregroundValidation || !isNewSession) this.snackMessage else null,
                            )
                        }
                        // 新场次或首次加载时拉取主播关注/余额和金属价格。
                        if (isNewSession || !hadSuccessfulRoom) {
                            // Follow state and balance load only on the first successful load or a
                            // new session. Later refreshes keep the anchorFollowing and
                            // followLoading values copied above.
                            loadAnchorFollowAndBalance(
                                anchorMemberId = detail.room.anchorMemberId,
                                roomId = roomId,
                                transitionId = transitionId,
                            )
                            // Runs in its own coroutine on the io dispatcher, so this refresh does
                            // not wait for metal prices.
                            launch(dispatchers.io) {
                                loadMetalPrices(roomId = roomId, transitionId = transitionId)
                            }
                        }
                        // Goods reload on every LIVING refresh, whether or not the session
                        // changed.
                        reloadGoods(roomId, transitionId)
                        val sessionToken = liveToken ?: currentState.liveToken
                        // Connects only with a non-blank token and when the session is new, no
                        // earlier load succeeded, or state is not connected. Example: same
                        // session, already connected, so no reconnect happens, and a queued
                        // session probe is sent instead.
                        if (!sessionToken.isNullOrBlank() && (isNewSession || !hadSuccessfulRoom || !currentState.connected)) {
                            connectWs(roomId, sessionToken)
                        } else if (playbackSessionCoordinator.isSessionProbePending()) {
                            // 未重连时补发排队中的场次探测。
                            playbackSessionCoordinator.requestSessionProbe()
                        }
                        // Started on every LIVING refresh, after a new session has stopped the old
                        // heartbeat above.
                        playbackSessionCoordinator.startHeartbeat()
                    }

                    LiveRoomStatus.SCHEDULED -> {
                        // A scheduled room gets the same cancellations as a session mismatch,
                        // except that the socket is not disconnected here.
                        invalidateRealtimeRetry()
                        invalidateGoodsRequests()
                        invalidateShareRequest()
                        cancelPendingMessageBackfill()
                        cancelPendingChat()
                        resetPendingLikes()
                        playbackSessionCoordinator.stopHeartbeat(false)
                        playbackSessionCoordinator.cancelSessionProbe()
                        updateState {
                            waitingSnapshot(detail, this).copy(
                                explainingGoods = null,
                                bubblingGoods = null,
                                isFollowLoading = false,
                            )
                        }
                        // Hands the room to passive polling under the same transition id, and the
                        // LIVING setup above is skipped.
                        startPassiveRoomPolling(roomId, transitionId)
                        return
                    }

                    LiveRoomStatus.ENDED -> {
                        invalidateRealtimeRetry()
                        invalidateGoodsRequests()
                        invalidateShareRequest()
                        cancelPendingMessageBackfill()
                        cancelPendingChat()
                        resetPendingLikes()
                        playbackSessionCoordinator.stopHeartbeat(false)
                        playbackSessionCoordinator.cancelSessionProbe()
                        webSocket.disconnect()
                        // Recorded even when the goods shown below are cleared.
                        expectedExplainingGoodsId = detail.explainingGoods?.id ?: 0L
                        expectedBubblingGoodsId = detail.bubblingGoods?.id ?: 0L
                        // A replay is shown only for a replay retry, in the same session, with a
                        // non-blank URL. Example: retry revision 3, session 42 unchanged and a URL
                        // present gives true. A first ENDED load has no revision, gives false and
                        // falls through to polling.
                        val hasFreshReplayEntry = replayRetryRevision != null &&
                            !isNewSession &&
                            detail.replayUrl.isNotBlank()
                        updateState {
                            detail.replaySnapshot(
                                state = this,
                                replayAvailable = hasFreshReplayEntry,
                                replayRetryRevision = replayRetryRevision,
                                sessionUpdated = isNewSession,
                            ).copy(
                                explainingGoods = if (hasFreshReplayEntry) detail.explainingGoods else null,
                                bubblingGoods = if (hasFreshReplayEntry) detail.bubblingGoods else null,
                                isFollowLoading = false,
                            )
                        }
                        // 回放重试拿到有效地址时直接结束，无需轮询。
                        if (hasFreshReplayEntry) {
                            // Clearing the job reference ends the replay retry. Returning skips
                            // polling, since a playable URL is already in state.
                            this.replayRefreshJob = null
                            return
                        }
                        startPassiveRoomPolling(roomId, transitionId)
                        return
                    }
                }
            }

            else -> {
                // A failed fetch for the current replay retry ends that retry and shows an error.
                // This is checked before the foreground flag, so it applies in any mode.
                if (isCurrentReplayRefresh(roomId, transitionId, replayRetryRevision)) {
                    this.replayRefreshJob = null
                    updateState {
                        copy(
                            isReplayRefreshing = false,
                            snackMessage = "回放地址刷新失败，请稍后重试",
                        )
                    }
                    return
                }
                // Other failures stay silent unless this is a foreground check for the current
                // transition.
                if (!foregroundValidation) return
                if (!isCurrentTransition(roomId, transitionId)) return
                // The message shows only if no newer refresh has started, the room had loaded
                // before, and the app is not in the background. Otherwise the failure returns
                // quietly.
                if (isLatestRoomRefresh(refreshRevision)) {
                    val currentRoomState = currentState.loadState is RoomLoadState.Success
                    if (currentRoomState && lifecycleState.value != AppLifecycleState.BACKGROUND) {
                        updateState {
                            copy(snackMessage = "直播状态刷新失败，请重试")
                        }
                    }
                }
            }
        }
    }

    /*
     * Builds the live-room screen state for each room phase (session changed, live, replay or ended,
     * waiting) and keeps the explaining and bubbling goods slots in step with goods events. Each phase
     * is a snapshot that copies the current state and resets only the fields that phase owns. Async
     * goods reloads capture `roomTransitionId` and compare it again afterwards, so stale results are
     * dropped. The expected goods ids are checked the same way. Replay refreshes are guarded by
     * `replayRefreshRevision`, which `invalidateReplayRefresh` bumps to outdate any pending refresh.
     */
    /**
     * `lifecycleState` is read only when a live snapshot is built, to set `isLivePlaybackAllowed`; every
     * other snapshot forces it to false.
     */
    /**
     * Cancelled and cleared by `invalidateReplayRefresh`.
     */
    /**
     * Captured before async work and passed with the room id to `isCurrentTransition`, so results
     * from an earlier room or transition are discarded.
     */
    /**
     * A replay refresh is current only while this still equals the revision it captured.
     */
    /**
     * The expected goods ids use 0 for none. They are kept apart from the displayed goods so
     * `liveSnapshot` can look the goods up again by id when interaction state is kept.
     */
    /**
     * Clears playback, panels, share info, floating likes and the replay URL. Fields not named
     * here, such as goods and messages, carry over unchanged from `state`.
     */
    private fun RoomDetail.sessionChangedSnapshot(state: LiveRoomState) = state.copy(
        loadState = RoomLoadState.SessionChanged,
        room = room,
        anchorNickname = anchorNickname,
        anchorAvatar = anchorAvatar,
        replayUrl = "",
        isReplayRefreshing = false,
        isGoodsLoading = false,
        goodsLoadError = null,
        isBuffering = false,
        isPlaybackActive = false,
        isLivePlaybackAllowed = false,
        isLivePlaybackRefreshing = false,
        livePlaybackRefreshError = null,
        showReconnectTip = false,
        goodsPanelOpen = false,
        emojiPanelOpen = false,
        shareInfo = null,
        floatingLikes = emptyList(),
    )

    // resetInteraction drops goods, chat and panel state; restartPlayback makes the player reload the stream.
    private fun RoomDetail.liveSnapshot(
        state: LiveRoomState,
        resetInteraction: Boolean = true,
        restartPlayback: Boolean = false,
    ) = state.copy(
        loadState = RoomLoadState.Success,
        room = room,
        onlineCount = onlineCount,
        totalViews = totalViews,
        anchorNickname = anchorNickname,
        anchorAvatar = anchorAvatar,
        explainingGoods = if (resetInteraction) null else state.goods.firstOrNull { it.id == expectedExplainingGoodsId },
        bubblingGoods = if (resetInteraction) null else state.goods.firstOrNull { it.id == expectedBubblingGoodsId },
        replayUrl = replayUrl,
        isReplayRefreshing = false,
        featuredDismissed = if (resetInteraction) false else state.featuredDismissed,
        goods = if (resetInteraction) emptyList() else state.goods,
        isGoodsLoading = if (resetInteraction) false else state.isGoodsLoading,
        goodsLoadError = if (resetInteraction) null else state.goodsLoadError,
        messages = if (resetInteraction) emptyList() else state.messages,
        isPlaybackActive = if (resetInteraction) false else state.isPlaybackActive,
        isLivePlaybackAllowed = lifecycleState.value != AppLifecycleState.BACKGROUND,
        livePlaybackRevision = if (restartPlayback) state.livePlaybackRevision + 1 else state.livePlaybackRevision,
        isLivePlaybackRefreshing = false,
        livePlaybackRefreshError = null,
        goodsPanelOpen = if (resetInteraction) false else state.goodsPanelOpen,
        emojiPanelOpen = if (resetInteraction) false else state.emojiPanelOpen,
        shareInfo = if (resetInteraction) null else state.shareInfo,
        floatingLikes = if (resetInteraction) emptyList() else state.floatingLikes,
    )

    /**
     * `replayAvailable` picks Replay or Ended. Only Replay bumps `replayPlaybackRevision`, which
     * makes the player load the replay again.
     */
    private fun RoomDetail.replaySnapshot(
        state: LiveRoomState,
        replayAvailable: Boolean,
        replayRetryRevision: Long? = null,
        sessionUpdated: Boolean = false,
    ) = state.copy(
        loadState = if (replayAvailable) RoomLoadState.Replay else RoomLoadState.Ended,
        room = room,
        anchorNickname = anchorNickname,
        anchorAvatar = anchorAvatar,
        replayUrl = replayUrl,
        replayPlaybackRevision = if (replayAvailable) state.replayPlaybackRevision + 1 else state.replayPlaybackRevision,
        isReplayRefreshing = false,
        isGoodsLoading = false,
        goodsLoadError = null,
        isBuffering = false,
        isPlaybackActive = false,
        isLivePlaybackAllowed = false,
        isLivePlaybackRefreshing = false,
        livePlaybackRefreshError = null,
        showReconnectTip = false,
        goodsPanelOpen = false,
        emojiPanelOpen = false,
        shareInfo = null,
        snackMessage = when {
            // A null `replayRetryRevision` means this is not a retry, so any existing snack is
            // kept. On a retry, a changed session wins over a blank URL, and a usable URL clears
            // the snack.
            replayRetryRevision == null -> state.snackMessage
            sessionUpdated -> "直播场次已更新，请重新选择回放"
            replayUrl.isBlank() -> "回放尚未生成"
            else -> null
        },
        floatingLikes = emptyList(),
    )

    /**
     * Unlike the replay snapshot, this leaves `isBuffering` and `isReconnecting` as they were.
     */
    private fun waitingSnapshot(detail: RoomDetail, state: LiveRoomState) = state.copy(
        loadState = RoomLoadState.Waiting,
        room = detail.room,
        anchorNickname = detail.anchorNickname,
        anchorAvatar = detail.anchorAvatar,
        replayUrl = detail.replayUrl,
        isReplayRefreshing = false,
        isGoodsLoading = false,
        goodsLoadError = null,
        isPlaybackActive = false,
        isLivePlaybackAllowed = false,
        isLivePlaybackRefreshing = false,
        livePlaybackRefreshError = null,
        goodsPanelOpen = false,
        emojiPanelOpen = false,
        shareInfo = null,
        floatingLikes = emptyList(),
    )

    /**
     * A plain refresh (null revision) counts as current only outside Replay, so it never
     * overwrites a replay screen; a retry needs the full replay check.
     */
    private fun isRoomRefreshStateCurrent(
        roomId: Long,
        transitionId: Long,
        replayRetryRevision: Long?,
    ): Boolean = if (replayRetryRevision == null) {
        currentState.loadState !is RoomLoadState.Replay
    } else {
        isCurrentReplayRefresh(roomId, transitionId, replayRetryRevision)
    }

    /**
     * Every condition must hold. For example, a retry that captured revision 3 fails once
     * `invalidateReplayRefresh` has raised the counter to 4.
     */
    private fun isCurrentReplayRefresh(
        roomId: Long,
        transitionId: Long,
        replayRetryRevision: Long?,
    ): Boolean = replayRetryRevision != null &&
        replayRefreshRevision == replayRetryRevision &&
        isCurrentTransition(roomId, transitionId) &&
        currentState.loadState is RoomLoadState.Replay &&
        currentState.isReplayRefreshing

    /**
     * The revision is raised before the cancel, so a refresh that still completes after `cancel`
     * fails `isCurrentReplayRefresh`.
     */
    private fun invalidateReplayRefresh() {
        replayRefreshRevision += 1
        replayRefreshJob?.cancel()
        replayRefreshJob = null
    }

    /**
     * Tracks the goods currently being explained. A non-positive id clears it. Goods already in
     * the local list are shown at once with a chat notice; otherwise the goods are reloaded first.
     */
    private fun onExplainingChanged(goodsId: Long) {
        // The notice helper receives the raw id, including non-positive ones, before filtering.
        explainingNotice.onEvent(goodsId)
        val expectedGoodsId = goodsId.takeIf { it > 0L }
        // The id is stored before any early return, so a reload still in flight can see that a
        // newer event replaced it.
        expectedExplainingGoodsId = expectedGoodsId ?: 0L
        if (goodsId <= 0L) {
            updateState { it.copy(explainingGoods = null) }
            return
        }
        val local = currentState.goods.firstOrNull { it.id == goodsId }
        if (local != null) {
            updateState { it.copy(explainingGoods = local) }
            // Only this local-hit path appends the chat notice; the reload path below does not.
            appendExplainingNotice()
            return
        }
        val transitionId = roomTransitionId
        updateState { it.copy(explainingGoods = null) }
        // The room id is read when the coroutine runs, while the transition id was captured before
        // launch.
        launch(dispatchers.io) {
            val roomId = currentRoomId
            reloadGoods(roomId, transitionId)
            // If event 5 is followed by event 7, the reload started for 5 finishes with the
            // expected id at 7 and its result is dropped.
            if (!isCurrentTransition(roomId, transitionId) || expectedExplainingGoodsId != goodsId) return@launch
            // If the goods are still missing after the reload, `explainingGoods` stays null.
            currentState.goods
                .firstOrNull { it.id == goodsId }
                ?.let { updateState { s -> s.copy(explainingGoods = it) } }
        }
    }

    private fun appendExplainingNotice() {
        // A null result from `consume` means no chat message is added; it reads the slot that was
        // just set.
        val content = explainingNotice.consume(currentState.explainingGoods) ?: return
        appendMessage(systemMsg(ChatMessageType.EXPLAINING, content))
    }

    /**
     * Tracks which goods should be in the bubbling slot. Goods missing from the local list
     * are looked up again after a goods reload.
     */
    private fun onBubblingChanged(goodsId: Long) {
        // Every bubbling change also resets `featuredDismissed`, including a clear.
        expectedBubblingGoodsId = goodsId.takeIf { it > 0L } ?: 0L
        if (goodsId <= 0L) {
            updateState { it.copy(bubblingGoods = null, featuredDismissed = false) }
            return
        }
        // Unlike the explaining path, the room id here is captured before launch.
        val roomId = currentRoomId
        currentState.goods.firstOrNull { it.id == goodsId }?.let {
            updateState { s -> s.copy(bubblingGoods = it, featuredDismissed = false) }
            return
        }
        val transitionId = roomTransitionId
        updateState { it.copy(bubblingGoods = null, featuredDismissed = false) }
        launch(dispatchers.io) {
            reloadGoods(roomId, transitionId)
            // A room transition or a newer bubbling event drops this reload's result.
            if (!isCurrentTransition(roomId, transitionId) || expectedBubblingGoodsId != goodsId) return@launch
            currentState.goods.firstOrNull { it.id == goodsId }
                ?.let { updateState { s -> s.copy(bubblingGoods = it, featuredDismissed = false) } }
        }
    }

    /*
     * Loads the goods list for a live room and drops any response that has gone stale: one from an
     * older room transition, one from an older goods context, one that arrives when the room's load
     * state no longer takes goods, or one overtaken by a newer request. openGoodsPanel and retryGoods
     * start loads, and reloadGoods checks these guards both before and after the suspending fetch. The
     * revision counters are bumped and compared under a single mutex. While a post-ack commerce sync
     * is pending, a retry waits for that sync instead of fetching.
     */
    /**
     * The guards run again after the mutex suspension and again after the fetch, so state changes
     * only for the latest request in the current context. Example: revisions 3 and 4 are in
     * flight; when 3 returns, isLatestGoodsRequest(3) is false and the method exits without
     * touching state.
     */
    internal suspend fun reloadGoods(roomId: Long, transitionId: Long = roomTransitionId) {
        if (!isCurrentTransition(roomId, transitionId)) return
        if (!acceptsGoodsResponses(currentState)) return
        // This is a snapshot: invalidateGoodsRequests increments goodsContextRevision, which makes
        // every load already in flight fail the comparison.
        val context = goodsContextRevision
        val revision = nextGoodsRequestRevision()
        if (!isCurrentTransition(roomId, transitionId) || goodsContextRevision != context || !acceptsGoodsResponses(currentState)) return
        updateState {
            it.copy(isGoodsLoading = true, goodsLoadError = null)
        }
        val result = getRoomGoods(roomId)
        if (!isCurrentTransition(roomId, transitionId) || goodsContextRevision != context || !acceptsGoodsResponses(currentState)) return
        if (!isLatestGoodsRequest(revision)) return
        when (result) {
            is ApiResult.Success -> {
                val latestSource = currentState.productCommerce.sourceGoods
                // If the selected commerce source is no longer listed with the same id and
                // storeProductId while ON_SALE, the commerce selection is invalidated and a
                // commerce error is set.
                if (latestSource != null && result.data.none { goods ->
                        goods.id == latestSource.id &&
                            goods.storeProductId == latestSource.storeProductId &&
                            goods.status == GoodsStatus.ON_SALE
                    }
                ) {
                    invalidateProductCommerce()
                    updateState { it.copy(snackMessage = "商品已下架") }
                }
                // currentGoods and bubblingGoods are looked up only when the expected id is
                // positive, so a zero id or an id missing from the list gives null.
                updateState { state ->
                    state.copy(
                        // Stays loading while a post-ack commerce sync is still pending.
                        isGoodsLoading = postAckCommerceSyncPending,
                        goodsLoadError = null,
                        explainingGoods = expectedExplainingGoodsId.takeIf { it > 0L }?.let { expected -> result.data.find { it.id == expected } },
                        bubblingGoods = expectedBubblingGoodsId.takeIf { it > 0L }?.let { expected ->
                            result.data.find { goods -> goods.id == expected }
                        },
                        goods = result.data
                    )
                }
                appendExplainingNotice()
            }
            is ApiResult.Error -> {
                // A blank server message is replaced by a default text.
                updateState { it.copy(isGoodsLoading = false, goodsLoadError = result.message.ifBlank { "商品加载失败" }) }
            }
            else -> updateState { it.copy(isGoodsLoading = false, goodsLoadError = "商品加载失败，请检查网络后重试") }
        }
    }

    /**
     * Only Success or Waiting room loads accept goods, so a room that has failed or is reloading
     * ignores late responses.
     */
    private fun acceptsGoodsResponses(state: LiveRoomState): Boolean =
        state.loadState is RoomLoadState.Success || state.loadState is RoomLoadState.Waiting

    private fun invalidateGoodsRequests() {
        goodsContextRevision += 1
        invalidateProductCommerce()
    }

    private fun openGoodsPanel() { updateState { it.copy(goodsPanelOpen = true) }; retryGoods() }

    private fun retryGoods() {
        val id = currentRoomId
        if (id <= 0L) return
        // It starts the sync, using the room's session id or 0, only when no sync job is active,
        // which avoids launching a second one.
        if (postAckCommerceSyncPending) {
            if (postAckCommerceSyncJob?.isActive != true) {
                val confirmedSessionId = currentState.room?.currentSessionId ?: 0L
                synchronizeCommerceSnapshotAfterSessionAck(confirmedSessionId)
            }
            return
        }
        // The transition is captured before launching, so reloadGoods can tell that the room
        // changed while the job was queued.
        val transition = roomTransitionId
        launch(dispatchers.io) {
            reloadGoods(id, transition)
        }
    }

    /**
     * The shared mutex makes the increment-and-read a single step across io-dispatcher coroutines.
     */
    private suspend fun nextGoodsRequestRevision(): Long = requestRevisionMutex.withLock {
        goodsRequestRevision += 1
        goodsRequestRevision
    }

    private suspend fun isLatestGoodsRequest(revision: Long): Boolean = requestRevisionMutex.withLock {
        goodsRequestRevision == revision
    }

    private suspend fun nextRoomRefreshRevision(): Long = requestRevisionMutex.withLock {
        roomRefreshRevision += 1
        roomRefreshRevision
    }

    private suspend fun isLatestRoomRefresh(revision: Long): Boolean = requestRevisionMutex.withLock {
        roomRefreshRevision == revision
    }

    /*
     * Keeps a live room's commerce view (room detail, goods list, explaining and bubbling products)
     * consistent with the server after a playback session is confirmed. A confirmation starts one
     * coroutine that fetches room detail and then goods, up to three times. Before each result is
     * used, the coroutine checks that the sync is still the latest one for the same room, transition,
     * confirmed session, client session and connected success state. A counter bumped by live commerce
     * events tells the loop whether a snapshot may already be stale, and a stale snapshot triggers
     * another attempt.
     */
    /**
     * Bumped on room changes elsewhere; compared through isCurrentTransition so work started for
     * one room never writes into another.
     */
    /**
     * Together with the revision below, this marks exactly one post-ack sync as current; starting
     * a new sync bumps the revision, so an older job fails its currency check.
     */
    /**
     * Read before each attempt and compared afterwards to detect live commerce events that arrived
     * while requests were in flight.
     */
    /**
     * Re-reads room detail and goods after the server confirmed the session, retrying
     * up to three times while live commerce events keep changing the snapshot.
     */
    private fun synchronizeCommerceSnapshotAfterSessionAck(confirmedSessionId: Long) {
        // Clears any earlier sync first, so the revision bumped below is the only one an in-flight
        // job can match.
        invalidatePostAckCommerceSync()
        val roomId = currentRoomId
        val transitionId = roomTransitionId
        val playerSessionId = clientSessionId
        // Nothing to sync without a positive room and session id, or if the loaded room already
        // points at a different session.
        if (roomId <= 0L || confirmedSessionId <= 0L) return
        val localRoom = currentState.room ?: return
        if (localRoom.currentSessionId != confirmedSessionId) return
        if (currentState.loadState !is RoomLoadState.Success || !currentState.connected) return

        postAckCommerceSyncPending = true
        val syncRevision = ++postAckCommerceSyncRevision
        updateState { copy(isGoodsLoading = true, goodsLoadError = null) }
        postAckCommerceSyncJob = launch(dispatchers.io) {
            repeat(POST_ACK_COMMERCE_SYNC_MAX_ATTEMPTS) {
                // The revision is captured before either request, so any event during the detail
                // or goods call is counted as a change.
                val liveEventRevision = liveCommerceEventRevision.value
                val roomResult = getRoomDetail(roomId)
                // The coroutine resumes after a network call, so every currency condition is
                // checked again before state is touched.
                if (!isCurrentPostAckCommerceSync(
                        syncRevision = syncRevision,
                        roomId = roomId,
                        transitionId = transitionId,
                        confirmedSessionId = confirmedSessionId,
                        syncClientSessionId = playerSessionId
                    )
                ) {
                    return@launch
                }
                if (roomResult !is ApiResult.Success) {
                    failPostAckCommerceSync(roomResult.commerceSyncError("直播商品状态同步失败，请重试"))
                    return@launch
                }
                val detail = roomResult.data
                // If the room stopped living or moved to another session, this snapshot is
                // abandoned and a session probe plus room refresh take over.
                if (detail.room.status != LiveRoomStatus.LIVING ||
                    detail.room.currentSessionId != confirmedSessionId
                ) {
                    invalidatePostAckCommerceSync()
                    playbackSessionCoordinator.beginSessionProbe()
                    refreshLivingRoom(0L)
                    return@launch
                }

                val requestRevision = nextGoodsRequestRevision()
                val requestContextRevision = goodsContextRevision
                val result = getRoomGoods(roomId)
                if (!isCurrentPostAckCommerceSync(
                        syncRevision = syncRevision,
                        roomId = roomId,
                        transitionId = transitionId,
                        confirmedSessionId = confirmedSessionId,
                        syncClientSessionId = playerSessionId
                    )
                ) {
                    return@launch
                }
                // A newer goods request or a goods-context change makes this result stale;
                // return@repeat just moves on to the next of the three attempts.
                if (goodsContextRevision != requestContextRevision ||
                    !isLatestGoodsRequest(requestRevision)
                ) {
                    return@repeat
                }
                val eventChangedDuringRequest =
                    liveCommerceEventRevision.value != liveEventRevision
                if (eventChangedDuringRequest) return@repeat
                if (result !is ApiResult.Success) {
                    failPostAckCommerceSync(result.commerceSyncError("直播商品状态同步失败，请重试"))
                    return@launch
                }

                val freshGoods = result.data
                val currentProduct = currentState.productCommerce.sourceGoods
                // A selected product counts as available only if the same id and store product id
                // are still ON_SALE; for example, a matching id with a different storeProductId
                // invalidates it.
                if (currentProduct != null &&
                    freshGoods.none {
                        it.id == currentProduct.id &&
                            it.storeProductId == currentProduct.storeProductId &&
                            it.status == GoodsStatus.ON_SALE
                    }
                ) {
                    invalidateProductCommerce()
                    updateState { copy(snackMessage = "商品已下架") }
                }
                // An absent product maps to 0, which is expected to match no goods id, so the
                // matching product below becomes null.
                expectedExplainingGoodsId = detail.explainingGoods?.id ?: 0L
                expectedBubblingGoodsId = detail.bubblingGoods?.id ?: 0L
                updateState {
                    copy(
                        room = detail.room,
                        onlineCount = detail.onlineCount,
                        totalViews = detail.totalViews,
                        anchorNickname = detail.anchorNickname,
                        anchorAvatar = detail.anchorAvatar,
                        replayUrl = detail.replayUrl,
                        explainingGoods = freshGoods.firstOrNull {
                            it.id == expectedExplainingGoodsId
                        },
                        bubblingGoods = freshGoods.firstOrNull { it.id == expectedBubblingGoodsId },
                        goods = freshGoods,
                        isGoodsLoading = true,
                        goodsLoadError = null
                    )
                }
                // The snapshot is applied either way, but the sync finishes only if no event
                // arrived meanwhile. For example, if events land during attempts one and two but
                // not three, the third attempt completes the sync.
                if (liveCommerceEventRevision.value == liveEventRevision) {
                    postAckCommerceSyncPending = false
                    postAckCommerceSyncJob = null
                    updateState { copy(isGoodsLoading = false) }
                    return@launch
                }
            }
            // Reached only when all three attempts were skipped or ended with events arriving.
            failPostAckCommerceSync("直播商品状态变化频繁，请重新加载")
        }
    }

    /**
     * Every condition must hold at once; a reconnect, a room switch, a new client session or a
     * newer sync each make an in-flight job drop its result.
     */
    private fun isCurrentPostAckCommerceSync(
        syncRevision: Long,
        roomId: Long,
        transitionId: Long,
        confirmedSessionId: Long,
        syncClientSessionId: String?
    ): Boolean =
        postAckCommerceSyncPending &&
            postAckCommerceSyncRevision == syncRevision &&
            isCurrentTransition(roomId, transitionId) &&
            currentState.loadState is RoomLoadState.Success &&
            currentState.room?.currentSessionId == confirmedSessionId &&
            clientSessionId == syncClientSessionId &&
            currentState.connected

    /**
     * The same message feeds both the goods error and the product-unavailable message, so both
     * parts of the UI show it.
     */
    private fun failPostAckCommerceSync(message: String) {
        postAckCommerceSyncJob = null
        updateState {
            copy(
                isGoodsLoading = false,
                goodsLoadError = message,
                snackMessage = message
            )
        }
    }

    // ==================== ViewModel ====================
    /**
     * A StateFlow does not emit a value equal to its current one, so each event raises the counter
     * to push a new value even when nothing else changed.
     */
    internal fun invalidatePostAckCommerceSync() {
        // Only a pending sync owns the goods loading flag.
        val shouldClearLoading = postAckCommerceSyncPending
        // Raising the revision makes a sync result that is already in flight stale, even if
        // cancel() lands after the job has read its reply.
        postAckCommerceSyncRevision += 1L
        postAckCommerceSyncJob?.cancel()
        postAckCommerceSyncJob = null
        postAckCommerceSyncPending = false
        if (shouldClearLoading && currentState.isGoodsLoading) {
            updateState { copy(isGoodsLoading = false) }
        }
    }

    private fun markLiveCommerceEvent() {
        liveCommerceEventRevision.update { it + 1L }
    }

    /**
     * Turns a failed result into a user-facing message, using fallback when the error carries no
     * message; Success also yields fallback.
     */
    private fun ApiResult<*>.commerceSyncError(fallback: String): String = when (this) {
        is ApiResult.Error -> message.toSafeUserMessage(fallback)
        is ApiResult.NetworkError -> cause?.message.toSafeUserMessage(fallback)
        is ApiResult.Exception -> throwable.message.toSafeUserMessage(fallback)
        is ApiResult.Success -> fallback
    }

    private fun appendMessage(msg: ChatMessage) {
        // Messages from blocked senders are dropped before merging, so they never enter state.
        if (msg.isBlockedFor(currentState.currentUserId, currentState.blockedUserIds)) return
        updateState {
            val merged = mergeChatMessage(messages, msg)
            // mergeChatMessage returns the same list instance when nothing changed, so a duplicate
            // produces no state copy. When 51 rows result, takeLast keeps the newest 50.
            if (merged === messages) {
                this
            } else {
                copy(messages = if (merged.size > LIVE_COMMENT_LIMIT) merged.takeLast(LIVE_COMMENT_LIMIT) else merged)
            }
        }
    }

    private fun mergeChatMessage(existing: List<ChatMessage>, incoming: ChatMessage): List<ChatMessage> {
        val incomingServerId = incoming.serverId
        // The server copy is already listed, so the same instance is returned unchanged.
        if (incomingServerId != null && existing.any { it.serverId == incomingServerId }) return existing
        if (incomingServerId != null) {
            // The first local row that this server message confirms is replaced in place, so it
            // keeps its position in the list.
            val optimisticIndex = existing.indexOfFirst { it.canReconcileWith(incoming) }
            if (optimisticIndex >= 0) {
                val reconciled = existing.toMutableList()
                reconciled[optimisticIndex] = incoming
                return reconciled
            }
        }
        // When the incoming message is itself a local row and its server copy is already listed,
        // adding it would show the text twice.
        val afterServerId = incoming.reconcileAfterServerId
        if (afterServerId != null && existing.any { message -> incoming.canReconcileWith(message) }) {
            return existing
        }
        return existing + incoming
    }

    /**
     * The receiver is a local row marked with reconcileAfterServerId. If that mark is 40, a server
     * message with id 41 from the same user, with the same text, within 30 s matches; a server id
     * of 40 does not. Only CHAT rows from a positive user id qualify.
     */
    private fun ChatMessage.canReconcileWith(serverMessage: ChatMessage): Boolean {
        val afterServerId = reconcileAfterServerId ?: return false
        val serverId = serverMessage.serverId ?: return false
        // Same sender and content, confirmed after the local row, within the reconcile window.
        return type == ChatMessageType.CHAT &&
            serverMessage.type == ChatMessageType.CHAT &&
            userId > 0L &&
            userId == serverMessage.userId &&
            content == serverMessage.content &&
            serverId > afterServerId &&
            kotlin.math.abs(timestamp - serverMessage.timestamp) <= OPTIMISTIC_MESSAGE_RECONCILE_WINDOW_MILLIS
    }

    private fun backfillMessages() {
        val roomId = currentRoomId
        if (roomId <= 0L || currentState.loadState !is RoomLoadState.Success) return
        val transitionSnapshot = roomTransitionId
        // Asks for messages after the highest known server id. For ids 12, null and 15 this is 15;
        // with none it is 0.
        val latestServerId = currentState.messages.mapNotNull { it.serverId }.maxOrNull() ?: 0L
        // Pin the socket session, and its start time while no server message is known.
        val sessionSnapshot = currentState.room?.currentSessionId ?: 0L
        // Used only when no server id is known. It is scaled by 1_000 to the scale of message
        // timestamps, so 1_700 becomes 1_700_000.
        val sessionStartSnapshot = currentState.room?.startTime
            ?.takeIf { latestServerId == 0L && it > 0L }
            ?.times(1_000)
            ?: 0L
        // Cancel first, then read the revision, so this job's snapshot matches the counter as it
        // now stands.
        cancelPendingMessageBackfill()
        val revision = messageBackfillRevision
        messageBackfillJob = launch(dispatchers.io) {
            val result = repository.getRoomMessages(roomId, latestServerId)
            // The reply is applied only if it succeeded, no newer backfill started, the room is
            // unchanged, it is still loaded, and the session is the pinned one.
            if (result is ApiResult.Success &&
                messageBackfillRevision == revision &&
                isCurrentTransition(roomId, transitionSnapshot) &&
                currentState.loadState is RoomLoadState.Success &&
                currentState.room?.currentSessionId == sessionSnapshot
            ) {
                val blocked = currentState.blockedUserIds
                // Keep only messages sent since the pinned session started.
                val sessionMessages = if (sessionStartSnapshot > 0L) {
                    result.data.filter { it.timestamp >= sessionStartSnapshot }
                } else {
                    result.data
                }
                updateState {
                    // Existing rows are filtered again against the current block list, because it
                    // may have changed since they arrived; then each fetched message is folded in
                    // through mergeChatMessage.
                    val merged = messages
                        .filterNot { it.isBlockedFor(currentUserId, blocked) }
                        .let { existing ->
                            sessionMessages.fold(existing) { acc, message ->
                                if (message.isBlockedFor(currentUserId, blocked)) {
                                    acc
                                } else {
                                    mergeChatMessage(acc, message)
                                }
                            }
                        }
                    copy(
                        messages = merged
                            .sortedWith(
                                compareBy<ChatMessage> { it.timestamp }
                                    .thenBy { it.serverId ?: Long.MAX_VALUE },
                            )
                            .takeLast(LIVE_COMMENT_LIMIT),
                    )
                }
            }
        }
    }

    private fun systemMsg(type: ChatMessageType, content: String): ChatMessage {
        return ChatMessage(
            id = "sys_${currentTimeMillis()}_${(0..9999).random()}",
            type = type,
            content = content,
        )
    }

    private fun sendChat() {
        val content = currentState.chatInput.trim()
        if (content.isEmpty()) return
        // isChatSending blocks a second tap while a send is running; the ban, login and user-id
        // checks come next, in that order.
        if (currentState.isChatSending || blockWhileSessionIsSynchronizing()) return

        if (currentState.isChatBanned) {
            updateState { copy(emojiPanelOpen = false, snackMessage = "您已经被禁言了，请遵守文明规范！") }
            return
        }
        if (!currentState.isLoggedIn) {
            updateState { copy(snackMessage = "请先登录后再发言") }
            return
        }
        if (currentState.currentUserId <= 0L) {
            updateState { copy(snackMessage = "登录状态确认中，请稍后再试") }
            return
        }

        // These values are captured now because the coroutine checks its result against them after
        // the room or user may have changed.
        val sendRoomId = currentRoomId
        val sendTransitionId = roomTransitionId
        val sendLiveToken = currentState.liveToken
        val sendUserId = currentState.currentUserId
        val sendConnected = currentState.connected
        val sendRevision = chatSendRevision + 1L
        chatSendRevision = sendRevision
        // A pending record is kept only on the socket path, where the send result alone does not
        // finish the exchange.
        val pending = if (sendConnected) {
            PendingWebSocketChat(
                text = content,
                userId = sendUserId,
                roomId = sendRoomId,
                roomSessionId = currentState.room?.currentSessionId ?: 0L,
                transitionId = sendTransitionId,
                sendRevision = sendRevision,
            ).also { pendingWebSocketChat = it }
        } else {
            null
        }
        updateState { copy(isChatSending = true) }
        chatSendJob = launch(dispatchers.io) {
            // The socket is tried first while connected; the HTTP path posts with the live token
            // captured above when the socket refuses the text.
            sendChatOnce(
                useWebSocket = sendConnected,
                text = content,
                roomId = sendRoomId,
                transitionId = sendTransitionId,
                sendRevision = sendRevision,
                pendingChat = pending,
                liveToken = sendLiveToken,
                currentUserId = sendUserId,
            )
        }
    }

    /*
     * Keeps the live room state in step with asynchronous lookups and drops any result that arrives
     * after the room, transition or session it was made for has changed. Each lookup first captures a
     * revision number and the room identifiers, then launches on the IO dispatcher, and its result is
     * written only if those values still match. The follow query also captures the mutation revision,
     * so a follow change made while the query runs is not overwritten by the older server value. Price
     * snapshots replace the stored one only when their timestamp is newer.
     */
    // Loads the anchor follow state, the wallet balance and the metal prices into the live room state.
    /**
     * Captured when a follow query starts; if it differs when the reply arrives, the reply is
     * dropped.
     */
    /**
     * Each call takes the next value, so a slow reply from call 2 is not written once call 3 has
     * started.
     */
    /**
     * The increments and reads happen under this lock, so two concurrent calls never receive the
     * same revision.
     */
    internal suspend fun loadAnchorFollowAndBalance(
        anchorMemberId: Long,
        roomId: Long,
        transitionId: Long,
    ) {
        // A missing room gives session 0. The id is captured now so that later checks compare
        // against the session this call began in.
        val roomSessionId = currentState.room?.currentSessionId ?: 0L
        val anchorFollowRequestRevision: Long
        val balanceRequestRevision: Long
        requestRevisionMutex.withLock {
            anchorFollowQueryRevision += 1
            balanceQueryRevision += 1
            anchorFollowRequestRevision = anchorFollowQueryRevision
            balanceRequestRevision = balanceQueryRevision
        }
        if (anchorMemberId > 0) {
            // Read before the network call, so a follow mutation made during the call shows up as
            // a mismatch afterwards.
            val mutationRevision = anchorFollowMutationRevision
            // The loading flags are only changed while this anchor and session are still current.
            if (isCurrentAnchorSession(roomId, transitionId, roomSessionId, anchorMemberId)) {
                updateState {
                    copy(
                        isAnchorFollowStateConfirmed = false,
                        isFollowLoading = true,
                    )
                }
            }
            launch(dispatchers.io) {
                val result = articleRepository.getUserSocialCount(anchorMemberId)
                if (
                    isLatestAnchorFollowQuery(anchorFollowRequestRevision) &&
                    isCurrentAnchorSession(roomId, transitionId, roomSessionId, anchorMemberId) &&
                    mutationRevision == anchorFollowMutationRevision
                ) {
                    when (result) {
                        is ApiResult.Success -> updateState {
                            copy(
                                anchorFollowed = result.data.followMark,
                                isAnchorFollowStateConfirmed = true,
                                isFollowLoading = false,
                            )
                        }

                        else -> updateState {
                            copy(
                                isAnchorFollowStateConfirmed = false,
                                isFollowLoading = false,
                            )
                        }
                    }
                }
            }
        }
        // On a failure the shown balance stays as it is.
        if (currentState.acceptsRealtimeConnection()) {
            launch(dispatchers.io) {
                when (val result = walletRepository.getBalance()) {
                    is ApiResult.Success -> {
                        if (
                            isLatestBalanceQuery(balanceRequestRevision) &&
                            isCurrentRoomSession(roomId, transitionId, roomSessionId)
                        ) {
                            updateState {
                                copy(metalBalanceGrams = result.data.metalDisplayGrams)
                            }
                        }
                    }

                    else -> Unit
                }
            }
        }
    }

    internal suspend fun loadMetalPrices(
        roomId: Long,
        transitionId: Long,
    ) {
        // Fetched prices pass false, so a snapshot whose timestamp equals the one already held
        // leaves the stored prices unchanged.
        when (val result = getMetalPrices()) {
            is ApiResult.Success -> if (isCurrentTransition(roomId, transitionId)) {
                applyMetalPrices(result.data, replaceEqualTimestamp = false)
            }

            else -> Unit
        }
    }

    private fun applyMetalPrices(
        snapshot: MetalPriceSnapshot,
        replaceEqualTimestamp: Boolean,
    ) {
        updateState {
            val current = metalPrices
            // For example, with a held timestamp of 100, a snapshot at 101 always replaces it. A
            // snapshot at 100 replaces it only when replaceEqualTimestamp is true, and one at 99
            // never does.
            when {
                current == null || snapshot.ts > current.ts -> copy(
                    metalPrices = snapshot,
                )
                replaceEqualTimestamp && snapshot.ts == current.ts -> copy(
                    metalPrices = snapshot,
                )
                else -> this
            }
        }
    }

    /*
     * Drives a live-room screen: it follows or unfollows the room's anchor and sends chat messages
     * over HTTP when needed. Each async request captures currentRoomId and roomTransitionId before it
     * starts, then checks them again when it completes, so a result from a room the user already left
     * is dropped. Per-action revision counters do the same between repeated requests of one kind.
     * State changes go through updateState and read currentState.
     */
    private fun toggleAnchorFollow() {
        // With no room loaded the id is 0, and showUserFollowAction decides whether the action
        // shows at all.
        val anchorMemberId = currentState.room?.anchorMemberId ?: 0L
        // Returning while a request is in flight stops double taps from stacking toggles.
        if (!showUserFollowAction(currentState.currentUserId, anchorMemberId) || currentState.isFollowLoading) return
        if (!currentState.isLoggedIn) {
            updateState { copy(snackMessage = "请先登录后再关注") }
            return
        }

        // Captured before launching so the completion can tell whether the user moved to another
        // room.
        val roomId = currentRoomId
        val transitionId = roomTransitionId
        if (!currentState.isAnchorFollowStateConfirmed) {
            // The follow state is not known yet: load it instead of toggling blindly.
            updateState { copy(isFollowLoading = true) }
            launch(dispatchers.io) {
                loadAnchorFollowAndBalance(anchorMemberId, roomId, transitionId)
            }
            return
        }
        // The pre-toggle value is kept so a failure can restore it exactly.
        val followed = currentState.anchorFollowed
        val mutationRevision = ++anchorFollowMutationRevision
        // Optimistic update; rolled back below if the request fails.
        updateState { copy(isFollowLoading = true, anchorFollowed = !followed) }
        launch(dispatchers.io) {
            // Any result other than Success counts as a failure and triggers the rollback.
            when (articleRepository.toggle(2, followedId = anchorMemberId)) {
                is ApiResult.Success -> {
                    // A stale response, from an older toggle or another room or anchor, leaves
                    // loading to whoever owns it now.
                    if (mutationRevision == anchorFollowMutationRevision &&
                        isCurrentAnchor(roomId, transitionId, anchorMemberId)
                    ) updateState { copy(isFollowLoading = false) }
                }
                else -> {
                    if (mutationRevision == anchorFollowMutationRevision &&
                        isCurrentAnchor(roomId, transitionId, anchorMemberId)
                    ) {
                        // Reverts the optimistic flip, sets the error message and clears loading
                        // in one state update.
                        updateState {
                            copy(
                                isFollowLoading = false,
                                anchorFollowed = followed,
                                snackMessage = "关注失败，请稍后重试",
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Reading under the mutex keeps the comparison consistent with writers holding the same lock.
     */
    private suspend fun isLatestAnchorFollowQuery(requestRevision: Long): Boolean =
        requestRevisionMutex.withLock { anchorFollowQueryRevision == requestRevision }

    private suspend fun isLatestBalanceQuery(requestRevision: Long): Boolean =
        requestRevisionMutex.withLock { balanceQueryRevision == requestRevision }

    private fun isCurrentRoomSession(roomId: Long, transitionId: Long, roomSessionId: Long): Boolean =
        isCurrentTransition(roomId, transitionId) &&
            currentState.room?.currentSessionId == roomSessionId &&
            currentState.acceptsRealtimeConnection()

    /**
     * Stricter than isCurrentRoomSession: the anchor must also match, and the room must not be
     * loading or failed.
     */
    private fun isCurrentAnchorSession(roomId: Long, transitionId: Long, roomSessionId: Long, anchorMemberId: Long): Boolean =
        isCurrentTransition(roomId, transitionId) &&
            currentState.room?.currentSessionId == roomSessionId &&
            currentState.room?.anchorMemberId == anchorMemberId &&
            currentState.loadState !is RoomLoadState.Loading &&
            currentState.loadState !is RoomLoadState.Error

    private fun isCurrentAnchor(roomId: Long, transitionId: Long, anchorMemberId: Long): Boolean =
        isCurrentTransition(roomId, transitionId) && currentState.room?.anchorMemberId == anchorMemberId

    internal suspend fun sendChatByHttpFallback(
        text: String,
        roomId: Long,
        transitionId: Long,
        sendRevision: Long,
        liveToken: String,
        currentUserId: Long,
    ) {
        // Taken before the network call, so the message's timestamp is the send time, not the
        // reply time.
        val localNow = currentTimeMillis()
        // Highest known server id, e.g. messages with serverIds 5, null and 9 give 9; with no
        // server ids it is 0.
        val contextFromId = currentState.messages.mapNotNull { it.serverId }.maxOrNull() ?: 0L
        when (val result = repository.sendChat(roomId, text, liveToken)) {
            is ApiResult.Success -> {
                // Checked after the reply, since the room or send revision may have changed while
                // waiting.
                if (!isCurrentChatSend(roomId, transitionId, sendRevision)) return
                // The local id joins the time with a random 0..9999 suffix, so two sends in one
                // millisecond rarely collide.
                appendMessage(
                    ChatMessage(
                        id = "local_" + currentTimeMillis() + "_" + (0..9999).random(),
                        type = ChatMessageType.CHAT,
                        userId = currentUserId,
                        nickname = "我",
                        content = text,
                        timestamp = localNow,
                        reconcileAfterServerId = contextFromId.takeIf { it > 0L },
                    )
                )
                // Only clear the input if it still holds the text that was sent.
                updateState {
                    // If the user typed more meanwhile, e.g. "hi there" after sending "hi", the
                    // input is kept; " hi " is cleared.
                    if (chatInput.trim() != text) this
                    else copy(chatInput = "")
                }
            }
            is ApiResult.Error -> {
                if (!isCurrentChatSend(roomId, transitionId, sendRevision)) return
                // Code 40301 switches to the chat-ban state instead of a plain error, with a
                // default text if the server's is blank.
                if (result.code == LIVE_CHAT_BANNED_CODE) {
                    updateChatBanState(
                        banned = true,
                        message = result.message.ifBlank { "您已经被禁言了，请遵守文明规范！" },
                    )
                } else {
                    updateState { copy(snackMessage = result.message.ifBlank { "消息发送失败，请稍后再试" }) }
                }
            }
            is ApiResult.NetworkError -> {
                if (!isCurrentChatSend(roomId, transitionId, sendRevision)) return
                updateState { copy(snackMessage = "网络异常，消息发送失败") }
            }
            else -> {
                // Any other result still reports a generic failure, but only for the current send.
                if (isCurrentChatSend(roomId, transitionId, sendRevision)) {
                    updateState { copy(snackMessage = "消息发送失败，请稍后再试") }
                }
            }
        }
    }

    /*
     * Handles the chat-safety and like interactions of a live room: it settles chat sends made over
     * the WebSocket, applies mute changes, reports and blocks message senders, and batches like taps.
     * Each piece of async work captures the room id, transition id, room session id and a revision
     * counter when it starts. It checks them again before writing state, so work from a room the user
     * has left, or from an older send, cannot change the current screen. Like taps add to a counter
     * that one flush job drains every two seconds, and floating hearts are sent out as state version
     * bumps 180 ms apart.
     */
    /**
     * The single like flush loop; tapLike starts a new one only when this job is missing or no
     * longer active.
     */
    /**
     * Bumping this or either revision counter below invalidates every coroutine that captured the
     * older value.
     */
    /**
     * Taps counted since the last flush; the flush job resets it to zero before it sends.
     */
    /**
     * At most one WebSocket chat waits for its echo at a time; a matching chat event or the next
     * error completes its outcome.
     */
    /**
     * Bans that arrived before the account id was known, keyed by the banned uid, along with the
     * room context they arrived in.
     */
    // State shown when the HTTP chat fallback fails.
    private fun LiveRoomState.sendChatByHttpFallbackState(): LiveRoomState {
        return copy(snackMessage = "消息发送失败")
    }

    /**
     * True only while no newer send has bumped chatSendRevision, the room and transition still
     * match, and the room is loaded.
     */
    internal fun isCurrentChatSend(
        roomId: Long,
        transitionId: Long,
        sendRevision: Long
    ): Boolean {
        return chatSendRevision == sendRevision &&
            isCurrentTransition(roomId, transitionId) &&
            currentState.loadState is RoomLoadState.Success
    }

    /**
     * Only an echo with the same positive sender id and exactly the same text confirms the send.
     * For example, pending "hi" from user 5 is confirmed by a chat event from user 5 with content
     * "hi"; any other event leaves it waiting.
     */
    private fun confirmPendingWebSocketChat(event: WsEvent.Chat) {
        val pending = pendingWebSocketChat ?: return
        if (
            pending.userId > 0L &&
            event.message.userId == pending.userId &&
            event.message.content == pending.text &&
            isCurrent(pending)
        ) {
            pending.outcome.complete(WebSocketChatOutcome.Confirmed)
        }
    }

    /**
     * An error goes first to a current pending send; complete returns false if the outcome was
     * already set, and then the error falls through to mute or general handling.
     */
    private fun handleWebSocketError(message: String) {
        val pending = pendingWebSocketChat
        if (
            pending != null &&
            isCurrent(pending) &&
            pending.outcome.complete(WebSocketChatOutcome.Rejected(message))
        ) {
            return
        }
        // An error that contains the mute word switches the UI to the muted state even when no
        // send is pending.
        if (message.contains("禁言")) {
            updateChatBanState(banned = true, message = message)
            return
        }
        updateState { it.copy(snackMessage = message) }
    }

    /**
     * Confirmed clears the input only if the trimmed input still equals the sent text, so anything
     * typed after sending is kept. Rejected never lifts an existing mute; it closes the emoji
     * panel only when the message names a mute, and a blank message gets the generic failure text.
     */
    internal fun applyWebSocketChatOutcome(text: String, outcome: WebSocketChatOutcome) {
        when (outcome) {
            WebSocketChatOutcome.Confirmed -> updateState {
                if (it.chatInput.trim() != text) it
                else it.copy(chatInput = "")
            }
            is WebSocketChatOutcome.Rejected -> updateState {
                val mentionsBan = outcome.message.contains("禁言")
                val banned = it.isChatBanned || mentionsBan
                it.copy(
                    isChatBanned = banned,
                    emojiPanelOpen = if (mentionsBan) false else it.emojiPanelOpen,
                    snackMessage = outcome.message.ifBlank { "消息发送失败，请稍后再试" }
                )
            }
        }
    }

    /**
     * When there is no room, 0 stands in for the session id, so a send made without a room matches
     * only while the room is still null.
     */
    private fun isCurrent(pending: PendingWebSocketChat): Boolean {
        return pending.sendRevision == chatSendRevision &&
            pending.roomId == currentRoomId &&
            pending.transitionId == roomTransitionId &&
            pending.roomSessionId == (currentState.room?.currentSessionId ?: 0L) &&
            currentState.loadState is RoomLoadState.Success
    }

    /**
     * Compares by identity, so a caller holding an older pending send cannot clear a newer one.
     */
    internal fun clearPendingWebSocketChat(pending: PendingWebSocketChat?) {
        if (pending != null && pendingWebSocketChat === pending) {
            pendingWebSocketChat = null
        }
    }

    /**
     * Skips unknown ids, signed-out users, senders without a positive id, and the user's own
     * messages. The confirmation text is set once the report call returns.
     */
    private fun reportMessage(messageId: String) {
        val target = currentState.messages.firstOrNull { it.id == messageId } ?: return
        if (
            currentState.currentUserId <= 0L ||
            target.userId <= 0L ||
            target.userId == currentState.currentUserId
        ) return
        contentSafetyRepository.report(
            accountUserId = currentState.currentUserId,
            targetType = ReportTargetType.LIVE_COMMENT,
            targetId = target.id,
            targetUserId = target.userId,
            nickname = target.nickname,
            content = target.content,
            reason = "不良内容"
        )
        updateState { it.copy(snackMessage = "举报已记录") }
    }

    /**
     * Muting calls cancelPendingChat before the state update. chatSending is always reset, and
     * without a message the default text follows the banned flag.
     */
    private fun updateChatBanState(banned: Boolean, message: String? = null) {
        if (banned) cancelPendingChat()
        updateState {
            it.copy(
                isChatBanned = banned,
                isChatSending = false,
                emojiPanelOpen = if (banned) false else it.emojiPanelOpen,
                snackMessage = message
                    ?: if (banned) "你已被主播禁言" else "你已被解除禁言"
            )
        }
    }

    private fun handleMemberBanned(event: WsEvent.MemberBanned) {
        if (event.uid <= 0L) return
        val accountUserId = currentState.currentUserId
        if (accountUserId <= 0L) {
            // Not signed in yet: keep the ban until the account is known.
            pendingMemberBanByUserId[event.uid] = PendingMemberBan(
                banned = event.banned,
                roomId = currentRoomId,
                transitionId = roomTransitionId,
                roomSessionId = currentState.room?.currentSessionId ?: 0L
            )
            return
        }
        // Bans aimed at other users change nothing here.
        if (event.uid != accountUserId) return
        updateChatBanState(event.banned)
    }

    /**
     * Reads one entry and then clears the whole map, so bans for other users, or ones that fail
     * the checks, are dropped for good. With no entry, pending?.roomId is null, which never equals
     * roomId, so it returns. Otherwise the saved room, transition and session must all match, and
     * the state must accept a realtime connection.
     */
    internal fun applyPendingMemberBan(
        accountUserId: Long,
        roomId: Long,
        transitionId: Long
    ) {
        val pending = pendingMemberBanByUserId[accountUserId]
        pendingMemberBanByUserId.clear()
        if (
            accountUserId <= 0L ||
            pending?.roomId != roomId ||
            pending.transitionId != transitionId ||
            pending.roomSessionId != (currentState.room?.currentSessionId ?: 0L) ||
            !currentState.acceptsRealtimeConnection()
        ) return
        updateChatBanState(pending.banned)
    }

    /**
     * Uses the same guards as reportMessage. If blockUser returns false, it only shows the failure
     * text: no report is made and no messages are filtered.
     */
    private fun blockMessageSender(messageId: String) {
        val target = currentState.messages.firstOrNull { it.id == messageId } ?: return
        if (currentState.currentUserId <= 0L || target.userId <= 0L || target.userId == currentState.currentUserId) return
        val blocked = contentSafetyRepository.blockUser(
            accountUserId = currentState.currentUserId,
            targetUserId = target.userId,
            nickname = target.nickname
        )
        if (!blocked) {
            updateState { it.copy(snackMessage = "无法屏蔽该用户") }
            return
        }
        contentSafetyRepository.report(
            accountUserId = currentState.currentUserId,
            targetType = ReportTargetType.LIVE_COMMENT,
            targetId = target.id,
            targetUserId = target.userId,
            nickname = target.nickname,
            content = target.content,
            reason = "屏蔽用户",
        )
        // Reads back the whole blocked set and filters out every message from those users, not
        // just the one that was tapped.
        val blockedIds = contentSafetyRepository.blockedUserIds(currentState.currentUserId)
        updateState {
            it.copy(
                snackMessage = "已屏蔽该用户",
                blockedUserIds = blockedIds,
                messages = it.messages.filterNot { message ->
                    message.isBlockedFor(it.currentUserId, blockedIds)
                }
            )
        }
    }

    /**
     * The user's own messages never count as blocked, even if their own id is in the set.
     */
    internal fun ChatMessage.isBlockedFor(accountUserId: Long, blockedIds: Set<Long>): Boolean {
        return userId > 0L && userId != accountUserId && userId in blockedIds
    }

    /**
     * The hearts and the animation effect always play; only the server-side count depends on the
     * checks below.
     */
    private fun tapLike(tapX: Float, tapY: Float) {
        addFloatingLikeBurst(
            tapX = tapX,
            tapY = tapY,
            anchoredToLikeButton = false,
            heartCount = Random.nextInt(MIN_HEARTS_PER_TAP, MAX_HEARTS_PER_BURST + 1)
        )
        sendEffect(LiveRoomEffect.PlayLikeAnimation)
        // No likes are counted while a session probe is pending or the user is signed out.
        if (playbackSessionCoordinator.isSessionProbePending() || !currentState.isLoggedIn) return
        likeAccumulator += 1
        // An active flush job will pick up this increment on its next round.
        if (likeFlushJob?.isActive == true) return
        val roomId = currentRoomId
        val transitionId = roomTransitionId
        val roomSessionId = currentState.room?.currentSessionId ?: 0L
        val contextRevision = likeContextRevision
        val liveToken = currentState.liveToken
        likeFlushJob = launch {
            // Flush the accumulated likes every two seconds while the room context stays current.
            while (isCurrentLikeContext(roomId, transitionId, roomSessionId, contextRevision)) {
                delay(LIKE_DEBOUNCE_MS)
                if (!isCurrentLikeContext(roomId, transitionId, roomSessionId, contextRevision)) return@launch
                // The counter is taken and zeroed before the send, so taps made during sendLike
                // count toward the next round. For example, three taps within two seconds become
                // one sendLike(roomId, 3, liveToken).
                val accumulatedLikes = likeAccumulator
                likeAccumulator = 0
                if (accumulatedLikes > 0) sendLike(roomId, accumulatedLikes, liveToken)
                if (!isCurrentLikeContext(roomId, transitionId, roomSessionId, contextRevision)) return@launch
                // The loop ends after a round with no new taps; otherwise it waits another two
                // seconds.
                if (likeAccumulator <= 0) {
                    likeFlushJob = null
                    return@launch
                }
            }
        }
    }

    private fun showRemoteLikeBurst(event: WsEvent.Like) {
        // Skips the echo of the user's own like. Random.nextInt(3, 7) gives 3 to 6 hearts for a
        // single like; larger counts always get 6.
        if (event.userId > 0L && event.userId == currentState.currentUserId) return
        addFloatingLikeBurst(
            tapX = 0f,
            tapY = 0f,
            anchoredToLikeButton = true,
            heartCount = if (event.count <= 1) Random.nextInt(MIN_HEARTS_PER_TAP, MAX_HEARTS_PER_BURST + 1) else MAX_HEARTS_PER_BURST
        )
    }

    /**
     * The heart count is clamped to 1..6. Each heart is one state update with a higher version,
     * 180 ms apart; four hearts update at 0, 180, 360 and 540 ms. The loop stops early if the
     * context changes, and every update carries the total count.
     */
    private fun addFloatingLikeBurst(
        tapX: Float,
        tapY: Float,
        anchoredToLikeButton: Boolean,
        heartCount: Int
    ) {
        val roomId = currentRoomId
        val transitionId = roomTransitionId
        val roomSessionId = currentState.room?.currentSessionId ?: 0L
        val contextRevision = likeContextRevision
        val hearts = heartCount.coerceIn(1, MAX_HEARTS_PER_BURST)
        launch {
            repeat(hearts) { index ->
                if (!isCurrentLikeContext(roomId, transitionId, roomSessionId, contextRevision)) return@launch
                addFloatingLike(tapX, tapY, anchoredToLikeButton)
                delay(180)
            }
        }
    }

    /**
     * The session is compared without a 0 fallback, so a null room never matches, even when 0 was
     * captured.
     */
    internal fun isCurrentLikeContext(
        roomId: Long,
        transitionId: Long,
        roomSessionId: Long,
        contextRevision: Long
    ): Boolean {
        return likeContextRevision == contextRevision &&
            isCurrentTransition(roomId, transitionId) &&
            currentState.room?.currentSessionId == roomSessionId &&
            currentState.loadState is RoomLoadState.Success
    }

    /*
     * Drives the live room's floating like hearts and its in-room product overlay as an MVI view
     * model. It changes screen state only through updateState and sends one-shot navigation through
     * sendEffect. A goods tap enters openLiveProduct, which checks the room, the session and the goods
     * list through validateLiveGoodsSelection. It then either navigates to the regular product detail
     * or loads the product on the IO dispatcher into productCommerce. openProductSpec validates a buy
     * or cart order, and selectProductAttr and changeProductQuantity edit the selection in SPEC mode.
     * Each async request captures a revision, a room and a transition id, so a late reply is dropped.
     */
    /**
     * When liveProductCommerceRepository is null, every product action falls back to the
     * NavigateToProductDetail effect instead of the in-room overlay.
     */
    /**
     * Incremented before use, so the first like gets id 1; the id lets the delayed removal find
     * exactly that heart.
     */
    /**
     * Bumped by every commerce request; callbacks compare their captured value through
     * isCurrentProductCommerceRequest so only the newest request may write state.
     */
    /**
     * Captured next to the revision and room id, so a reply from before a room change can be told
     * apart from one after it.
     */
    /**
     * Size and drift direction are drawn before updateState, so the reducer only appends an
     * already-chosen heart; sideways drift is 12 to 67 times the direction, for example -40 or 40.
     */
    internal fun addFloatingLike(tapX: Float, tapY: Float, anchoredToLikeButton: Boolean) {
        val nextId = likeIdCounter + 1
        likeIdCounter = nextId
        val baseSize = HEART_SIZES[Random.nextInt(HEART_SIZES.size)]
        val direction = if (Random.nextBoolean()) -1 else 1
        updateState { state ->
            state.copy(
                floatingLikes = (
                    state.floatingLikes +
                        FloatingLike(
                            nextId,
                            tapX,
                            tapY,
                            Random.nextInt(HEART_IMAGE_COUNT),
                            baseSize,
                            Random.nextInt(-60, 61).toFloat(),
                            (Random.nextInt(12, 68) * direction).toFloat(),
                            Random.nextInt(220, 360).toFloat(),
                            Random.nextInt(-30, 31).toFloat(),
                            Random.nextDouble(0.42, 0.9).toFloat(),
                            anchoredToLikeButton,
                        )
                    ).let { likes ->
                    // Keep only the most recent likes on screen.
                    if (likes.size > 20) likes.takeLast(20) else likes
                },
            )
        }
        // Removal filters by id, so if the 20-like cap already dropped this heart the filter
        // removes nothing. For example, with 20 hearts on screen a 21st pushes out the oldest.
        launch {
            // Drop the like once its animation has finished.
            delay(2100)
            updateState { state ->
                state.copy(floatingLikes = state.floatingLikes.filterNot { it.id == nextId })
            }
        }
    }

    private fun buyGoods(goods: LiveGoods) {
        openLiveProduct(goods, LiveProductAction.BUY_NOW, "该商品暂不支持购买")
    }

    private fun addCartGoods(goods: LiveGoods) {
        openLiveProduct(goods, LiveProductAction.ADD_CART, "该商品暂不支持加入购物车")
    }

    private fun openGoodsDetail(goods: LiveGoods) {
        openLiveProduct(goods, LiveProductAction.VIEW, "商品信息异常")
    }

    /**
     * Goods from another room, or a room that is not loaded yet, still go through
     * validateLiveGoodsSelection so the user gets its room-switched error. VIEW skips the
     * commerce-sync check, while cart and buy need it.
     */
    private fun openLiveProduct(goods: LiveGoods, action: LiveProductAction, unsupportedMessage: String) {
        if (goods.roomId <= 0L || goods.roomId != currentRoomId || currentState.room?.id != currentRoomId) {
            validateLiveGoodsSelection(goods, unsupportedMessage)
            return
        }
        if (blockWhileSessionIsSynchronizing()) return
        if (action != LiveProductAction.VIEW && blockWhileCommerceIsSynchronizing()) return
        // allowStaleView lets viewing proceed while goodsLoadError is set; buying and adding to
        // cart are refused in that case.
        val source = validateLiveGoodsSelection(goods, unsupportedMessage, allowStaleView = action == LiveProductAction.VIEW) ?: return
        val sessionId = currentState.room?.currentSessionId ?: 0L
        // A missing or zero session id asks the coordinator for a session and shows a wait message
        // instead of opening the product.
        if (sessionId <= 0L) {
            playbackSessionCoordinator.requestSessionIfMissing()
            updateState { it.copy(snackMessage = "直播场次正在同步，请稍后再试") }
            return
        }
        val gateway = liveProductCommerceRepository
        if (gateway == null) {
            // Without an in-room commerce backend, fall back to the regular product detail screen.
            updateState { it.copy(goodsPanelOpen = false) }
            val actionName = when (action) {
                LiveProductAction.VIEW -> "view"
                LiveProductAction.ADD_CART -> "cart"
                LiveProductAction.BUY_NOW -> "buy"
            }
            sendEffect(LiveRoomEffect.NavigateToProductDetail(source.storeProductId, currentRoomId, sessionId, actionName))
            return
        }
        // The previous job is cancelled and the revision bumped, so a reply from the earlier
        // request fails the currency check even if it was already running.
        productCommerceJob?.cancel()
        val requestRevision = ++productCommerceRequestRevision
        val expectedRoomId = currentRoomId
        val expectedTransitionId = roomTransitionId
        // VIEW opens DETAIL at once without a product, while cart and buy show LOADING until the
        // detail arrives; both sheets are hidden so the overlay sits alone.
        updateState {
            it.copy(
                productCommerce = LiveProductCommerceState(
                    mode = if (action == LiveProductAction.VIEW) LiveProductOverlayMode.DETAIL else LiveProductOverlayMode.LOADING,
                    action = action,
                    sourceGoods = source,
                ),
                goodsPanelOpen = false,
                emojiPanelOpen = false,
            )
        }
        productCommerceJob = launch(dispatchers.io) {
            openLiveProductDetail(gateway, source, requestRevision, expectedTransitionId, expectedRoomId, sessionId, action)
        }
    }

    /**
     * Checks run in order: room match, goods still refreshing, load error unless allowStaleView,
     * presence in the current list, ON_SALE status, then a positive storeProductId. Each failure
     * writes one commerceError and returns null. Success returns the entry from state, not the
     * passed goods.
     */
    private fun validateLiveGoodsSelection(
        goods: LiveGoods,
        unsupportedMessage: String,
        allowStaleView: Boolean = false,
    ): LiveGoods? {
        val snapshot = currentState
        if (goods.roomId <= 0L || goods.roomId != currentRoomId || snapshot.room?.id != currentRoomId) {
            updateState { it.copy(snackMessage = "直播间已切换，请重新选择商品") }
            return null
        }
        if (snapshot.isGoodsLoading) {
            updateState { it.copy(snackMessage = "商品信息正在刷新，请稍后再试") }
            return null
        }
        if (snapshot.goodsLoadError != null && !allowStaleView) {
            updateState { it.copy(snackMessage = "商品状态暂时无法确认，请重新加载") }
            return null
        }
        // A match needs the same id, the current room and the same storeProductId, so a goods
        // entry re-pointed to another store product counts as gone.
        val current = snapshot.goods.firstOrNull { it.id == goods.id && it.roomId == currentRoomId && it.storeProductId == goods.storeProductId }
        if (current == null) {
            updateState { it.copy(snackMessage = "商品已下架，请刷新购物袋") }
            // A vanished item also triggers a goods reload so the list catches up.
            retryGoods()
            return null
        }
        if (current.status != GoodsStatus.ON_SALE) {
            updateState { it.copy(snackMessage = "商品已下架") }
            return null
        }
        if (current.storeProductId <= 0L) {
            updateState { it.copy(snackMessage = unsupportedMessage) }
            return null
        }
        return current
    }

    /**
     * Only a failed VIEW load is retried here; cart and buy retries go through openProductSpec.
     */
    private fun retryProductDetail() {
        val current = currentState.productCommerce
        val source = current.sourceGoods
        if (source == null || current.action != LiveProductAction.VIEW) return
        openLiveProduct(source, LiveProductAction.VIEW, "商品信息异常")
    }

    /**
     * Needs a product already loaded by openLiveProduct and a positive session id; it revalidates
     * the goods against the current list before asking the backend.
     */
    private fun openProductSpec(action: LiveProductAction) {
        if (action == LiveProductAction.VIEW) return
        if (blockWhileSessionIsSynchronizing()) return
        if (blockWhileCommerceIsSynchronizing()) return
        val current = currentState.productCommerce
        val source = current.sourceGoods ?: return
        val product = current.product ?: return
        validateLiveGoodsSelection(source, "商品信息异常") ?: return
        val sessionId = currentState.room?.currentSessionId ?: 0L
        if (sessionId <= 0L) return
        productCommerceJob?.cancel()
        val requestRevision = ++productCommerceRequestRevision
        val expectedTransitionId = roomTransitionId
        val expectedRoomId = currentRoomId
        updateState {
            it.copy(productCommerce = it.productCommerce.copy(mode = LiveProductOverlayMode.LOADING, action = action))
        }
        productCommerceJob = launch(dispatchers.io) {
            val gateway = liveProductCommerceRepository ?: return@launch
            // The order is validated for quantity 1 of the product, tagged with the live goods id
            // and session id; success resets quantity to 1 and clears the error.
            // The product is kept as it is; the spec mode, key, quantity and balance are loaded
            // for quantity 1 of the product, tagged with the live goods and session.
            applyProductSpec(product, requestRevision, expectedTransitionId, expectedRoomId, sessionId, source)
        }
    }

    /**
     * The selection key joins one value per dimension with commas. For example, key "red" with
     * dimension 1 set to "L" pads to ["red", ""], then becomes "red,L". A key whose productValue
     * entry is missing or has stock 0 is ignored.
     */
    private fun selectProductAttr(dimensionIndex: Int, value: String) {
        val current = currentState.productCommerce
        val product = current.product ?: return
        if (current.mode != LiveProductOverlayMode.SPEC || current.isSubmitting || current.isMaterialBalanceRefreshing) return
        if (dimensionIndex !in product.productAttr.indices) return
        val parts = current.selectedAttrKey.split(',').toMutableList()
        while (parts.size <= dimensionIndex) parts += ""
        parts[dimensionIndex] = value
        val key = parts.joinToString(",")
        if ((product.productValue[key]?.stock ?: 0) <= 0) return
        updateState { it.copy(productCommerce = it.productCommerce.copy(selectedAttrKey = key, quantity = 1)) }
    }

    /**
     * Quantity is clamped to between 1 and the selected stock, which is floored at 1. For example,
     * stock 5 turns 8 into 5 and 0 into 1, and stock 0 still allows 1.
     */
    private fun changeProductQuantity(quantity: Int) {
        val current = currentState.productCommerce
        val product = current.product ?: return
        if (current.mode != LiveProductOverlayMode.SPEC || current.isSubmitting || current.isMaterialBalanceRefreshing) return
        val limit = selectedPurchaseStock(product, current.selectedAttrValue).coerceAtLeast(1)
        updateState { state ->
            state.copy(productCommerce = state.productCommerce.copy(quantity = quantity.coerceIn(1, limit)))
        }
    }

    /*
     * Runs the product purchase overlay of a live room: confirming a spec purchase, preparing a
     * material top-up for weight-priced goods, and submitting that top-up. Each action captures the
     * room id, transition id, session id and source goods, bumps a shared revision, cancels the
     * previous commerce job and starts new work on the io dispatcher. Results are applied only if
     * isCurrentProductCommerceRequest accepts the captured values. The flags isSubmitting,
     * isMaterialBalanceRefreshing and isMaterialTopUpSubmitting block re-entry. Confirming a top-up
     * needs the confirmation that a successful prepare stored, so prepare must run first.
     */
    /**
     * When liveProductCommerceRepository is null, confirmProductAction returns at once and no purchase
     * can be sent; the top-up paths do not use it.
     */
    /**
     * Captured by every commerce request and passed to the staleness check along with the
     * revision.
     */

    /**
     * One slot shared by all three actions: starting any action cancels the one in flight, so at
     * most one commerce call runs at a time.
     */
    /**
     * Keeps the quantity between 1 and the smaller of maximum and 99. For example, 0 with maximum
     * 5 gives 1, and 120 with maximum 200 gives 99. coerceIn throws if maximum is below 1, so
     * callers must pass a maximum of at least 1.
     */
    private fun changeProductQuantityState(requestedQuantity: Int, maximum: Int, state: LiveRoomState): LiveRoomState {
        val commerce = state.productCommerce
        val quantity = requestedQuantity.coerceIn(1, minOf(maximum, 99))
        return state.copy(productCommerce = commerce.copy(quantity = quantity))
    }
    private fun confirmProductAction() {
        val repository = liveProductCommerceRepository ?: return
        val commerce = currentState.productCommerce
        val sourceGoods = commerce.sourceGoods ?: return
        val product = commerce.product ?: return
        // Acts only in SPEC mode, and not while a submit or balance refresh is running or while
        // the session or commerce data is still synchronizing.
        if (
            commerce.mode != LiveProductOverlayMode.SPEC ||
            commerce.isSubmitting ||
            commerce.isMaterialBalanceRefreshing ||
            blockWhileSessionIsSynchronizing() ||
            blockWhileCommerceIsSynchronizing()
        ) return
        // A null result from the selection check ends the action; the message passed in is the
        // text used for a malformed goods entry.
        validateLiveGoodsSelection(sourceGoods, "商品信息异常")
            ?: return
        // A missing or non-positive session id means there is no live session to buy in, so
        // nothing is sent.
        val sessionId = (currentState.room?.currentSessionId ?: 0L)
            .takeIf { it > 0L } ?: return
        val selectedAttrValue = commerce.selectedAttrValue
        // Stock is read for the chosen spec, so a product whose selected variant is sold out is
        // stopped here even if other variants have stock.
        if (selectedPurchaseStock(product, selectedAttrValue) <= 0) {
            updateState { it.copy(snackMessage = "产品库存不足，请选择其它") }
            return
        }
        // Falls back step by step: the selected spec id if positive, else product.attrValueId if
        // positive, else product.id. For example, a selected id of 0 and an attrValueId of 12 give
        // 12.
        val attrValueId = (
            selectedAttrValue?.id?.takeIf { it > 0L } ?: product.attrValueId.takeIf { it > 0L } ?: product.id
            )
        // These values are read on the caller's thread before the launch, so the background job
        // compares against what was current when the user confirmed.
        val roomId = currentRoomId
        val transitionId = roomTransitionId
        val requestRevision = ++productCommerceRequestRevision
        val action = commerce.action
        val quantity = commerce.quantity
        // isSubmitting is set before launching so a second tap is turned away by the guard above.
        updateState {
            it.copy(
                productCommerce = it.productCommerce.copy(isSubmitting = true),
            )
        }
        productCommerceJob?.cancel()
        productCommerceJob = launch(dispatchers.io) {
            com.garderex.userapp.feature.live.confirmProductAction(
                action = action,
                commerceRepository = repository,
                product = product,
                attrValueId = attrValueId,
                quantity = quantity,
                roomId = roomId,
                sessionId = sessionId,
                model = this@LiveRoomViewModel,
                requestRevision = requestRevision,
                transitionId = transitionId,
                goods = sourceGoods,
                sendEffect = ::sendEffect,
            )
        }
    }
    private fun requestProductMaterialTopUp() {
        val commerce = currentState.productCommerce
        val product = commerce.product ?: return
        // Fixed-price products are not priced by metal weight, so they never need a material
        // top-up.
        if (product.pricingMode.isFixed || commerce.mode != LiveProductOverlayMode.SPEC ||
            commerce.isSubmitting || commerce.isMaterialBalanceRefreshing
        ) return
        // The selected spec's weight wins over the product's default weight.
        val requiredWeight = commerce.selectedAttrValue?.weight ?: product.weightGrams
        if (product.metalType <= 0 || requiredWeight <= 0.0) {
            updateState { it.copy(snackMessage = "商品克重异常") }
            return
        }
        val requestRevision = ++productCommerceRequestRevision
        val roomId = currentRoomId
        val transitionId = roomTransitionId
        val sessionId = currentState.room?.currentSessionId ?: 0L
        val sourceGoods = commerce.sourceGoods ?: return
        // The previous job is cancelled before the refreshing flag is raised, so an older response
        // cannot clear the new flag.
        productCommerceJob?.cancel()
        updateState {
            it.copy(
                productCommerce = it.productCommerce.copy(
                    isMaterialBalanceRefreshing = true,
                    materialTopUpConfirmation = null,
                ),
            )
        }
        // commerce.quantity comes from the state captured when the call started, not from the
        // latest state.
        productCommerceJob = launch(dispatchers.io) {
            val result = materialTopUpCoordinator.prepare(
                MaterialTopUpRequest(
                    metalType = product.metalType,
                    unitWeightGrams = requiredWeight,
                    quantity = commerce.quantity,
                ),
            )
            // The prepare call may take a while; if the room, session, goods or revision changed
            // meanwhile, its result is dropped.
            if (!isCurrentProductCommerceRequest(
                    requestRevision,
                    transitionId,
                    roomId,
                    sessionId,
                    sourceGoods,
                )
            ) return@launch
            when (result) {
                is MaterialTopUpPrepareResult.Ready -> updateState {
                    it.copy(
                        productCommerce = it.productCommerce.copy(
                            accountBalance = result.balanceGrams,
                            isMaterialBalanceRefreshing = false,
                            materialTopUpConfirmation = result.confirmation,
                        ),
                    )
                }

                is MaterialTopUpPrepareResult.Blocked -> {
                    updateState {
                        it.copy(
                            productCommerce = it.productCommerce.copy(
                                accountBalance = result.balanceGrams ?: it.productCommerce.accountBalance,
                                isMaterialBalanceRefreshing = false,
                            ),
                            snackMessage = result.message,
                        )
                    }
                    // The error is shown first, then the user is sent to identity verification.
                    if (result.requiresRealName) {
                        sendEffect(LiveRoomEffect.NavigateToIdentityVerification)
                    }
                }
            }
        }
    }
    /**
     * Requires a confirmation from a prior Ready prepare result; without one the call does
     * nothing.
     */
    private fun confirmProductMaterialTopUp() {
        val commerce = currentState.productCommerce
        if (commerce.product == null || commerce.isMaterialTopUpSubmitting) return
        val confirmation = commerce.materialTopUpConfirmation ?: return
        val requestRevision = ++productCommerceRequestRevision
        val roomId = currentRoomId
        val transitionId = roomTransitionId
        val sessionId = currentState.room?.currentSessionId ?: 0L
        val sourceGoods = commerce.sourceGoods ?: return
        productCommerceJob?.cancel()
        updateState {
            it.copy(
                productCommerce = it.productCommerce.copy(
                    isMaterialTopUpSubmitting = true,
                ),
            )
        }
        productCommerceJob = launch(dispatchers.io) {
            // Both branches check staleness before touching state, so a superseded submit neither
            // clears flags nor navigates.
            when (val result = materialTopUpCoordinator.submit(confirmation)) {
                is MaterialTopUpSubmitResult.Success -> {
                    if (!isCurrentProductCommerceRequest(
                            requestRevision,
                            transitionId,
                            roomId,
                            sessionId,
                            sourceGoods,
                        )
                    ) return@launch
                    updateState {
                        it.copy(
                            productCommerce = it.productCommerce.copy(
                                materialTopUpConfirmation = null,
                                isMaterialTopUpSubmitting = false,
                            ),
                        )
                    }
                    // The confirmation is cleared before navigating, so returning to the overlay
                    // needs a fresh prepare.
                    sendEffect(LiveRoomEffect.NavigateToMaterialPayment(result.checkout))
                }

                is MaterialTopUpSubmitResult.Failure -> {
                    updateProductTopUpFailure(
                        requestRevision = requestRevision,
                        transitionId = transitionId,
                        roomId = roomId,
                        sessionId = sessionId,
                        sourceGoods = sourceGoods,
                        message = result.message,
                    )
                }
            }
        }
    }
    /**
     * Applies a failed top-up only if the request is still current: it clears the submitting flag
     * and shows the message.
     */
    private fun updateProductTopUpFailure(
        requestRevision: Long,
        transitionId: Long,
        roomId: Long,
        sessionId: Long,
        sourceGoods: LiveGoods,
        message: String,
    ) {
        if (!isCurrentProductCommerceRequest(requestRevision, transitionId, roomId, sessionId, sourceGoods)) return
        updateState {
            it.copy(
                productCommerce = it.productCommerce.copy(
                    isMaterialTopUpSubmitting = false,
                ),
                snackMessage = message,
            )
        }
    }

    /*
     * Runs the live room's product overlay, cart and orders navigation, and share-info lookup inside
     * an MVI view model. Product and share requests are tagged with revision counters: invalidating
     * bumps the counter and cancels the job, so a late result fails its currency check and is dropped.
     * A result must also match the room transition and a successful load state, and product results
     * must also match the live session and an on-sale goods entry. Cart and share actions are refused
     * with an error message while the playback session, or for cart a pending commerce sync, is still
     * synchronizing.
     */
    /**
     * Captured when a request starts and later compared through isCurrentTransition, so results
     * from an earlier room transition are ignored.
     */
    /**
     * Bumped on every invalidation; a product request whose captured revision no longer equals
     * this value is stale.
     */
    /**
     * While true, blockWhileCommerceIsSynchronizing makes openCart stop with an error instead of
     * navigating.
     */

    private fun previewProductImage(index: Int) {
        val sliderImages = currentState.productCommerce.product?.sliderImages.orEmpty()
        // The early return is required because coerceIn on the empty range 0..-1 would throw.
        if (sliderImages.isEmpty()) return
        updateState {
            it.copy(
                productCommerce = it.productCommerce.copy(
                    previewImageIndex = index.coerceIn(sliderImages.indices)
                )
            )
        }
    }

    internal fun showProductLoadFailure(action: LiveProductAction, message: String) {
        // VIEW keeps the overlay open in DETAIL mode and shows the error there; any other action
        // tears the overlay down and reports a room-level error.
        if (action == LiveProductAction.VIEW) {
            updateState {
                it.copy(
                    productCommerce = it.productCommerce.copy(
                        mode = LiveProductOverlayMode.DETAIL,
                        product = null,
                        error = message
                    )
                )
            }
        } else {
            invalidateProductCommerce()
            updateState { it.copy(errorMessage = message) }
        }
    }

    private fun closeProductCommerce() {
        invalidateProductCommerce()
    }

    internal fun invalidateProductCommerce() {
        productCommerceRequestRevision += 1
        productCommerceJob?.cancel()
        productCommerceJob = null
        // Skips the state update when the overlay is already at its defaults, avoiding a redundant
        // emission.
        if (currentState.productCommerce != LiveProductCommerceState()) {
            updateState { it.copy(productCommerce = LiveProductCommerceState()) }
        }
    }

    // A product result only applies while its request, room, session and goods are still the current ones.
    internal fun isCurrentProductCommerceRequest(
        requestRevision: Long,
        transitionId: Long,
        roomId: Long,
        liveSessionId: Long,
        goods: LiveGoods
    ): Boolean {
        // No loaded room means no product result can apply.
        val room = currentState.room ?: return false
        return productCommerceRequestRevision == requestRevision &&
            isCurrentTransition(roomId, transitionId) &&
            currentState.loadState is RoomLoadState.Success &&
            room.currentSessionId == liveSessionId &&
            currentState.productCommerce.sourceGoods?.let {
                it.id == goods.id && it.storeProductId == goods.storeProductId
            } == true &&
            currentState.goods.any {
                it.id == goods.id &&
                    it.storeProductId == goods.storeProductId &&
                    it.status == GoodsStatus.ON_SALE
            }
    }

    internal fun ApiResult<*>.productCommerceError(fallback: String): String = when (this) {
        is ApiResult.Error -> message.toSafeUserMessage(fallback)
        is ApiResult.NetworkError -> cause?.message.toSafeUserMessage(fallback)
        is ApiResult.Exception -> throwable.message.toSafeUserMessage(fallback)
        is ApiResult.Success -> fallback
    }

    private fun openOrders() {
        // The overlay is closed before navigating so no product request outlives the screen
        // change.
        closeProductCommerce()
        updateState { it.copy(goodsPanelOpen = false) }
        sendEffect(LiveRoomEffect.NavigateToMallOrders)
    }

    private fun openCart() {
        if (
            blockWhileSessionIsSynchronizing() ||
            blockWhileCommerceIsSynchronizing()
        ) return
        // Checks run in order: session sync, commerce sync, goods loading, goods error, then
        // missing session.
        if (currentState.isGoodsLoading) {
            updateState { it.copy(errorMessage = "商品信息正在刷新，请稍后再试") }
            return
        }
        if (currentState.goodsLoadError != null) {
            updateState { it.copy(errorMessage = "商品状态暂时无法确认，请重新加载") }
            return
        }
        val roomId = currentRoomId
        // A missing room yields 0, which together with a Success load state triggers a session
        // request.
        val sessionId = currentState.room?.currentSessionId ?: 0L
        // When the load state is not Success, a sessionId of 0 is passed through to NavigateToCart
        // unchanged.
        if (currentState.loadState is RoomLoadState.Success && sessionId <= 0L) {
            playbackSessionCoordinator.requestSessionIfMissing()
            updateState { it.copy(errorMessage = "直播场次正在同步，请稍后再试") }
            return
        }
        closeProductCommerce()
        updateState { it.copy(goodsPanelOpen = false) }
        sendEffect(LiveRoomEffect.NavigateToCart(roomId, sessionId))
    }

    private fun openShare() {
        if (blockWhileSessionIsSynchronizing()) return
        val roomId = currentRoomId
        val transitionId = roomTransitionId
        // Invalidating before reading the revision makes this request capture the new value, and
        // it cancels any share job already running.
        invalidateShareRequest()
        val requestRevision = shareRequestRevision
        shareRequestJob = launch(dispatchers.io) {
            when (val result = getShareInfo(roomId)) {
                is ApiResult.Success -> {
                    if (!isCurrentShareRequest(roomId, transitionId, requestRevision)) return@launch
                    // shareText is preferred; a blank one falls back to shareUrl, and if both are
                    // blank an error is shown and shareInfo is cleared.
                    val content = result.data.shareText.ifBlank { result.data.shareUrl }
                    updateState {
                        if (content.isBlank()) {
                            it.copy(shareInfo = null, errorMessage = "分享信息获取失败，请稍后重试")
                        } else {
                            it.copy(shareInfo = result.data)
                        }
                    }
                }

                is ApiResult.Error -> {
                    if (!isCurrentShareRequest(roomId, transitionId, requestRevision)) return@launch
                    updateState {
                        it.copy(
                            shareInfo = null,
                            errorMessage = result.message.ifBlank {
                                "分享信息获取失败，请稍后重试"
                            }
                        )
                    }
                }

                is ApiResult.NetworkError, is ApiResult.Exception -> {
                    if (!isCurrentShareRequest(roomId, transitionId, requestRevision)) return@launch
                    updateState {
                        it.copy(shareInfo = null, errorMessage = "网络异常，分享信息获取失败")
                    }
                }
            }
        }
    }

    private fun closeShare() {
        // Invalidating first ensures an in-flight lookup cannot reopen the share sheet after it is
        // closed.
        invalidateShareRequest()
        updateState { it.copy(shareInfo = null) }
    }

    private fun blockWhileSessionIsSynchronizing(): Boolean {
        if (!playbackSessionCoordinator.isSessionSynchronizing()) return false
        updateState { it.copy(errorMessage = "直播场次正在同步，请稍后再试") }
        return true
    }

    private fun blockWhileCommerceIsSynchronizing(): Boolean {
        if (!postAckCommerceSyncPending) return false
        updateState { it.copy(errorMessage = "直播商品状态正在同步，请稍后再试") }
        return true
    }

    private fun invalidateShareRequest() {
        shareRequestRevision += 1
        shareRequestJob?.cancel()
        shareRequestJob = null
    }

    /**
     * Unlike product requests, share results are not tied to the live session, only to the room
     * transition and load state.
     */
    private fun isCurrentShareRequest(
        roomId: Long,
        transitionId: Long,
        requestRevision: Long
    ): Boolean = shareRequestRevision == requestRevision &&
        isCurrentTransition(roomId, transitionId) &&
        currentState.loadState is RoomLoadState.Success

    /*
     * Holds the live-room screen state and owns every per-room background task: preview loading, room
     * transitions, chat sends, like batching, message backfill, passive polling, the playback
     * heartbeat and the chat WebSocket. Each task is paired with a Job and, for most, a counter.
     * Resetting a task bumps its counter and cancels its job, and records such as PendingWebSocketChat
     * and PendingMemberBan carry these counters with the room and session ids. leave() tears
     * everything down, and onCleared runs it after the base cleanup.
     * resetConnectionAttributionForNewSession is a narrower reset that keeps the room but issues a
     * fresh client session id.
     */
    /**
     * Keeps the session seen from the app apart from the identity bound to the current room, so
     * leaving can drop the binding without forgetting the observed session.
     */
    private data class AppSessionBindingState(
        val token: String? = null,
        val hasObserved: Boolean = false,
        val observedIdentity: AppSessionIdentity? = null,
        val boundIdentity: AppSessionIdentity? = null,
    )

    internal data class ViewerContext(
        val identity: AppSessionIdentity,
        val blockedUserIds: Set<Long>,
    )

    /**
     * The counters are bumped and jobs cancelled before the room id, session id and share code are
     * cleared, so no running task sees the cleared fields first.
     */
    private fun leave() {
        previewLoader.cancel()
        roomTransitionId += 1
        roomTransitionJob?.cancel()
        roomTransitionJob = null
        invalidateRealtimeRetry()
        invalidateReplayRefresh()
        cancelPendingMessageBackfill()
        passiveRoomPollJob?.cancel()
        passiveRoomPollJob = null
        invalidateGoodsRequests()
        invalidateShareRequest()
        cancelPendingChat()
        resetPendingLikes()
        playbackSessionCoordinator.stopHeartbeat(true)
        playbackSessionCoordinator.cancelSessionProbe()
        currentRoomId = 0L
        pendingMemberBanByUserId.clear()
        // 只解除已绑定的身份，保留已观察到的会话身份。
        appSessionBindingState.update { it.copy(boundIdentity = null) }
        expectedRoomSessionId = 0L
        currentShareCode = ""
        expectedExplainingGoodsId = 0
        expectedBubblingGoodsId = 0L
        webSocket.disconnect()
        explainingNotice.reset()
        // Resets only the room-bound flags. isChatSending has already been cleared by
        // cancelPendingChat.
        updateState {
            it.copy(
                isPlaybackActive = false,
                livePlaybackRefreshError = null,
                isLivePlaybackRefreshing = false,
                isGoodsLoading = false,
                goodsLoadError = null,
                isLivePlaybackAllowed = false,
                explainingGoods = null,
                bubblingGoods = null,
                isChatBanned = false,
                featuredDismissed = false,
                chatInput = "",
                isChatSending = false,
            )
        }
    }

    private fun resetPendingLikes() {
        likeContextRevision += 1
        likeFlushJob?.cancel()
        likeFlushJob = null
        likeAccumulator = 0
    }

    /**
     * Unlike leave, it keeps the room id, likes, polling and the playback heartbeat, and resets
     * only what is tied to one connection session.
     */
    private fun resetConnectionAttributionForNewSession() {
        explainingNotice.reset()
        invalidateRealtimeRetry()
        invalidateGoodsRequests()
        invalidateShareRequest()
        cancelPendingMessageBackfill()
        cancelPendingChat()
        currentShareCode = ""
        clientSessionId = newClientSessionId()
    }

    // 取消正在发送的评论，并放弃仍在等待 WebSocket 结果的评论。
    private fun cancelPendingChat() {
        chatSendRevision += 1
        chatSendJob?.cancel()
        chatSendJob = null
        pendingWebSocketChat?.outcome?.cancel()
        pendingWebSocketChat = null
        // Skips the update when nothing is sending, so no identical state is emitted.
        if (!currentState.isChatSending) {
            return
        }
        updateState {
            it.copy(
                isChatSending = false,
            )
        }
    }

    private fun cancelPendingMessageBackfill() {
        messageBackfillRevision += 1
        messageBackfillJob?.cancel()
        messageBackfillJob = null
    }

    /**
     * The result is "kmp_", the current milliseconds, "_", then a random number from 0 to 99999
     * inclusive.
     */
    private fun newClientSessionId(): String =
        "kmp_${currentTimeMillis()}_${(0..99999).random()}"

    /**
     * Returns null for a null session, a userId of zero or below, or a blank token. A session with
     * userId 0 maps to null.
     */
    internal fun Session?.toAppSessionIdentityOrNull(): AppSessionIdentity? =
        this?.takeIf { it.userId > 0 && it.token.isNotBlank() }?.let { session ->
            AppSessionIdentity(
                userId = session.userId,
                token = session.token,
            )
        }

    override fun onCleared() {
        super.onCleared()
        leave()
    }

    internal data class AppSessionIdentity(
        val userId: Long,
        val token: String,
    )

    private data class PendingMemberBan(
        val banned: Boolean,
        val roomId: Long,
        val transitionId: Long,
        val roomSessionId: Long,
    )

    /**
     * The outcome deferred is cancelled by cancelPendingChat, so any code awaiting it ends with
     * cancellation rather than a result.
     */
    internal data class PendingWebSocketChat(
        val text: String,
        val userId: Long,
        val roomId: Long,
        val roomSessionId: Long,
        val transitionId: Long,
        val sendRevision: Long,
        val outcome: CompletableDeferred<WebSocketChatOutcome> = CompletableDeferred(),
    )

    /**
     * Rejected carries a message, and Confirmed carries nothing.
     */
    internal sealed interface WebSocketChatOutcome {
        data object Confirmed : WebSocketChatOutcome

        data class Rejected(val message: String) : WebSocketChatOutcome
    }
}

/*
 * Keeps a live room's chat list and sends chat on top of an MVI state holder. Single messages
 * enter through appendMessage, and server history enters through backfillMessages. Both go through
 * mergeChatMessage, which drops duplicates by server id and swaps a locally inserted row for its
 * confirmed server copy. Every async job captures the room id, roomTransitionId and its own
 * revision counter before it starts, and writes results only if those still match, so a reply from
 * an earlier room or an older request is dropped. The list keeps only the 50 newest entries.
 */

/**
 * Largest gap in milliseconds between a local row's timestamp and its server copy's timestamp. For
 * example, local 100_000 and server 129_000 differ by 29_000 and reconcile, while server 131_000
 * does not.
 */
private const val OPTIMISTIC_MESSAGE_RECONCILE_WINDOW_MILLIS = 30_000L
