/*
 * Runs the live room screen as an MVI view model. UI events reach handleEvent, which checks the
 * load state and then dispatches to handlers that either copy LiveRoomState into a new value or
 * send a one-shot LiveRoomEffect. Live playback is handed to a coordinator built with publishers
 * that wrap this view model's own updateState, currentState and sendEffect, so both write to the
 * same state. The coordinator calls back when a session is acknowledged or needs a refresh. Those
 * callbacks trigger commerce sync, message backfill and a room refresh. Private fields keep the
 * last room identity so Retry can enter the same room again.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import javax.inject.Inject

class LiveRoomViewModel @Inject constructor(
    private val repository: LiveRepository,
    private val connectionStateGate: LiveConnectionStateGate,
    private val baseUrl: String,
    private val authEvents: AuthEvents,
    private val followState: FollowStateStore,
    private val realtimeEvents: LiveRealtimeClient,
    private val moderationRepository: ModerationRepository,
    private val tokenStorage: TokenStorage,
    private val personalizationRepository: PersonalizationRepository,
    private val roomDiagnostics: RoomDiagnostics,
    private val commerceProductRepository: ProductRepository,
    stringStore: AppStringStore
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>(
) {
    /**
     * Retry passes these three values to enterRoom unchanged. Before any room is entered, the ids
     * are 0L and the share code is null.
     */
    private var currentRoomId: Long = 0L
    private var expectedRoomSessionId: Long = 0L
    /**
     * Set by a manual RetryReplay and cleared only when a ReplayPlaybackStarted event matches the
     * current replay revision. It records whether a manual refresh happened since playback last
     * really started.
     */
    private var replayRefreshConsumedSinceLastStart: Boolean = false
    private var currentShareCode: String? = null
    /**
     * The publishers get lambdas instead of values, so the coordinator reads currentState at call
     * time and never a snapshot taken when this field was built.
     */
    private val playbackSessionCoordinator = LivePlaybackSessionCoordinator(
        repository,
        connectionStateGate,
        LivePlaybackStatePublisher(
            updateState = { transform -> updateState(transform) },
            currentState = { currentState }
        ),
        LivePlaybackEffectPublisher(
            sendEffect = { effect -> sendEffect(effect) },
            updateState = { transform -> updateState(transform) },
            stringStore = stringStore
        ),
        LivePlaybackFailureObserver(roomDiagnostics, tokenStorage)
    ) {
        // Once a session is acknowledged, the commerce snapshot for that session is synced first
        // and missed messages are backfilled after it, in that order.
        onSessionAcknowledged = { sessionId ->
            synchronizeCommerceSnapshotAfterSessionAck(sessionId)
            backfillMessages()
        }
        // Passes the session id from the coordinator's refresh request straight to
        // refreshLivingRoom.
        onSessionRefreshRequested = { sessionId ->
            refreshLivingRoom(sessionId)
        }
    }

    // Routes each event to its handler; events that need a live room are dropped until the room has loaded.
    override fun handleEvent(event: LiveRoomEvent) {
        // Events that need a live room are ignored unless loadState is Success. For example, a
        // SendChat that arrives while the room is in Replay or still loading is dropped silently,
        // with no snack shown.
        if (requiresActiveLiveRoom(event) && currentState.loadState !is RoomLoadState.Success) return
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

            is LiveRoomEvent.UpdateGoodsSearch -> updateState { it.copy(goodsSearch = event.query) }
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
            // Dismissal is ignored while a top-up submission is running, so materialTopUpSource
            // stays set until that request finishes.
            LiveRoomEvent.DismissProductMaterialTopUp -> if (!currentState.productCommerce.isMaterialTopUpSubmitting) updateState {
                it.copy(
                    productCommerce = it.productCommerce.copy(
                        materialTopUpSource = null
                    )
                )
            }
            is LiveRoomEvent.MaterialBalanceRefreshed -> if (event.grams.isFinite() && event.grams >= 0 && currentState.productCommerce.product?.metalType == event.metalType) {
                // The balance is applied only if it is finite, non-negative and for the metal type
                // of the open product. For example, NaN, -1.0 or a balance for a different metal
                // leaves materialGrams unchanged.
                updateState { it.copy(productCommerce = it.productCommerce.copy(materialGrams = event.grams)) }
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
            is LiveRoomEvent.SnackShown -> updateState { it.copy(snackMessage = null) }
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

}
