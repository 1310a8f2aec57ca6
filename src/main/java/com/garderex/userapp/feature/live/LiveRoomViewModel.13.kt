/*
 * Keeps a live room's commerce view (room detail, goods list, explaining and bubbling products)
 * consistent with the server after a playback session is confirmed. A confirmation starts one
 * coroutine that fetches room detail and then goods, up to three times. Before each result is
 * used, the coroutine checks that the sync is still the latest one for the same room, transition,
 * confirmed session, client session and connected success state. A counter bumped by live commerce
 * events tells the loop whether a snapshot may already be stale, and a stale snapshot triggers
 * another attempt.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GoodsStatus
import com.garderex.userapp.domain.model.LiveRoomStatus
import com.garderex.userapp.domain.usecase.GetRoomDetailUseCase
import com.garderex.userapp.domain.usecase.GetRoomGoodsUseCase
import com.garderex.userapp.core.mvi.MviViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class LiveRoomViewModel(
    private val getRoomDetail: GetRoomDetailUseCase,
    private val getRoomGoods: GetRoomGoodsUseCase,
    private val playbackSessionCoordinator: LivePlaybackSessionCoordinator
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>() {

    private var currentRoomId: Long = 0
    private var clientSessionId: String? = null
    /**
     * Bumped on room changes elsewhere; compared through isCurrentTransition so work started for
     * one room never writes into another.
     */
    private var roomTransitionId = 0L
    private var goodsContextRevision = 0L
    private var expectedExplainingGoodsId: Long = 0
    private var expectedBubblingGoodsId: Long = 0
    /**
     * Together with the revision below, this marks exactly one post-ack sync as current; starting
     * a new sync bumps the revision, so an older job fails its currency check.
     */
    private var postAckCommerceSyncPending = false
    private var postAckCommerceSyncRevision = 0L
    private var postAckCommerceSyncJob: Job? = null
    /**
     * Read before each attempt and compared afterwards to detect live commerce events that arrived
     * while requests were in flight.
     */
    private val liveCommerceEventRevision = MutableStateFlow(0L)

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
        updateState { copy(commerceCompletenessKnown = true, commerceGoodsError = null) }
        postAckCommerceSyncJob = launch(dispatchers.io) {
            repeat(3) {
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
                    updateState { copy(productUnavailableMessage = "商品已下架") }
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
                        recordedVideoUrl = detail.replayUrl,
                        explainingProduct = freshGoods.firstOrNull {
                            it.id == expectedExplainingGoodsId
                        },
                        bubblingProduct = freshGoods.firstOrNull { it.id == expectedBubblingGoodsId },
                        goodsList = freshGoods,
                        commerceCompletenessKnown = true,
                        commerceGoodsError = null
                    )
                }
                // The snapshot is applied either way, but the sync finishes only if no event
                // arrived meanwhile. For example, if events land during attempts one and two but
                // not three, the third attempt completes the sync.
                if (liveCommerceEventRevision.value == liveEventRevision) {
                    postAckCommerceSyncPending = false
                    postAckCommerceSyncJob = null
                    updateState { copy(commerceCompletenessKnown = false) }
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
                commerceCompletenessKnown = false,
                commerceGoodsError = message,
                productUnavailableMessage = message
            )
        }
    }
}
