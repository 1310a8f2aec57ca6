/*
 * Runs the live room's product overlay, cart and orders navigation, and share-info lookup inside
 * an MVI view model. Product and share requests are tagged with revision counters: invalidating
 * bumps the counter and cancels the job, so a late result fails its currency check and is dropped.
 * A result must also match the room transition and a successful load state, and product results
 * must also match the live session and an on-sale goods entry. Cart and share actions are refused
 * with an error message while the playback session, or for cart a pending commerce sync, is still
 * synchronizing.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.GoodsStatus
import com.garderex.userapp.domain.model.LiveGoods
import com.garderex.userapp.domain.usecase.GetShareInfoUseCase
import kotlinx.coroutines.Job

class LiveRoomViewModel(
    private val getShareInfo: GetShareInfoUseCase,
    internal val playbackSessionCoordinator: LivePlaybackSessionCoordinator
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>() {
    /**
     * Captured when a request starts and later compared through isCurrentTransition, so results
     * from an earlier room transition are ignored.
     */
    private var roomTransitionId = 0L
    /**
     * Bumped on every invalidation; a product request whose captured revision no longer equals
     * this value is stale.
     */
    private var productCommerceRequestRevision = 0L
    private var productCommerceJob: Job? = null
    private var shareRequestRevision = 0L
    private var shareRequestJob: Job? = null
    /**
     * While true, blockWhileCommerceIsSynchronizing makes openCart stop with an error instead of
     * navigating.
     */
    private var postAckCommerceSyncPending = false
    internal var currentRoomId: Long = 0L

    private fun previewProductImage(index: Int) {
        val sliderImages = currentState.productCommerce.product?.sliderImages.orEmpty()
        // The early return is required because coerceIn on the empty range 0..-1 would throw.
        if (sliderImages.isEmpty()) return
        updateState {
            it.copy(
                productCommerce = it.productCommerce.copy(
                    imageIndex = index.coerceIn(sliderImages.indices)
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
                        overlayMode = LiveProductOverlayMode.DETAIL,
                        product = null,
                        detailError = message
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
        is ApiResult.Success -> fallback
    }

    private fun openOrders() {
        // The overlay is closed before navigating so no product request outlives the screen
        // change.
        closeProductCommerce()
        updateState { it.copy(showMenu = false) }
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
        updateState { it.copy(showMenu = false) }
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

                is ApiResult.NetworkError -> {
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
        if (!playbackSessionCoordinator.isSessionSynchronizing) return false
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

}
