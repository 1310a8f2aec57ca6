/*
 * Loads the goods list for a live room and drops any response that has gone stale: one from an
 * older room transition, one from an older goods context, one that arrives when the room's load
 * state no longer takes goods, or one overtaken by a newer request. openGoodsPanel and retryGoods
 * start loads, and reloadGoods checks these guards both before and after the suspending fetch. The
 * revision counters are bumped and compared under a single mutex. While a post-ack commerce sync
 * is pending, a retry waits for that sync instead of fetching.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GoodsStatus
import com.garderex.userapp.domain.usecase.GetRoomGoodsUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LiveRoomViewModel(
    private val getRoomGoods: GetRoomGoodsUseCase
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>(LiveRoomState()) {
    private var currentRoomId: Long = 0L
    private var goodsRequestRevision = 0L
    private var goodsContextRevision = 0L
    internal var roomTransitionId = 0L
    internal var expectedExplainingGoodsId: Long = 0L
    internal var expectedBubblingGoodsId: Long = 0L
    private var roomRefreshRevision = 0L
    private var postAckCommerceSyncPending = false
    private var postAckCommerceSyncJob: Job? = null
    private val requestRevisionMutex = Mutex()

    /**
     * The guards run again after the mutex suspension and again after the fetch, so state changes
     * only for the latest request in the current context. Example: revisions 3 and 4 are in
     * flight; when 3 returns, isLatestGoodsRequest(3) is false and the method exits without
     * touching state.
     */
    private suspend fun reloadGoods(roomId: Long, transitionId: Long = roomTransitionId) {
        if (!isCurrentTransition(roomId, transitionId)) return
        if (!acceptsGoodsResponses(currentState)) return
        // This is a snapshot: invalidateGoodsRequests increments goodsContextRevision, which makes
        // every load already in flight fail the comparison.
        val context = goodsContextRevision
        val revision = nextGoodsRequestRevision()
        if (!isCurrentTransition(roomId, transitionId) || goodsContextRevision != context || !acceptsGoodsResponses(currentState)) return
        updateState {
            it.copy(isGoodsLoading = true, goodsError = null)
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
                    updateState { it.copy(commerceError = "商品已下架") }
                }
                // currentGoods and bubblingGoods are looked up only when the expected id is
                // positive, so a zero id or an id missing from the list gives null.
                updateState { state ->
                    state.copy(
                        // Stays loading while a post-ack commerce sync is still pending.
                        isGoodsLoading = postAckCommerceSyncPending,
                        goodsError = null,
                        currentGoods = expectedExplainingGoodsId.takeIf { it > 0L }?.let { expected -> result.data.find { it.id == expected } },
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
                updateState { it.copy(isGoodsLoading = false, goodsError = result.message.ifBlank { "商品加载失败" }) }
            }
            else -> updateState { it.copy(isGoodsLoading = false, goodsError = "商品加载失败，请检查网络后重试") }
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

    private fun openGoodsPanel() { updateState { it.copy(isGoodsPanelOpen = true) }; retryGoods() }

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

}
