/*
 * Drives the live room's floating like hearts and its in-room product overlay as an MVI view
 * model. It changes screen state only through updateState and sends one-shot navigation through
 * sendEffect. A goods tap enters openLiveProduct, which checks the room, the session and the goods
 * list through validateLiveGoodsSelection. It then either navigates to the regular product detail
 * or loads the product on the IO dispatcher into productCommerce. openProductSpec validates a buy
 * or cart order, and selectProductAttr and changeProductQuantity edit the selection in SPEC mode.
 * Each async request captures a revision, a room and a transition id, so a late reply is dropped.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.domain.model.GoodsStatus
import com.garderex.userapp.domain.model.LiveGoods
import com.garderex.userapp.domain.repository.LiveProductCommerceRepository
import com.garderex.userapp.feature.product.selectedPurchaseStock
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * When liveProductCommerceRepository is null, every product action falls back to the
 * NavigateToProductDetail effect instead of the in-room overlay.
 */
class LiveRoomViewModel(
    private val repository: LiveRepository,
    private val authorizationRepository: AccountAuthorizationRepository,
    private val liveProductCommerceRepository: LiveProductCommerceRepository? = null,
    private val dispatchers: AppDispatchers = AppDispatchers(),
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>(
    LiveRoomState(),
) {
    /**
     * Incremented before use, so the first like gets id 1; the id lets the delayed removal find
     * exactly that heart.
     */
    private var likeIdCounter = 0L
    private var productCommerceJob: Job? = null
    /**
     * Bumped by every commerce request; callbacks compare their captured value through
     * isCurrentProductCommerceRequest so only the newest request may write state.
     */
    private var productCommerceRequestRevision = 0L
    /**
     * Captured next to the revision and room id, so a reply from before a room change can be told
     * apart from one after it.
     */
    private var roomTransitionId = 0L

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
                            Random.nextInt(10),
                            baseSize,
                            Random.nextInt(-60, 61),
                            Random.nextInt(12, 68) * direction,
                            Random.nextInt(220, 360),
                            Random.nextInt(-30, 31),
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
            updateState { it.copy(commerceError = "直播场次正在同步，请稍后再试") }
            return
        }
        val gateway = liveProductCommerceRepository
        if (gateway == null) {
            // Without an in-room commerce backend, fall back to the regular product detail screen.
            updateState { it.copy(isGoodsSheetVisible = false) }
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
                isGoodsSheetVisible = false,
                isGoodsCardVisible = false,
            )
        }
        productCommerceJob = launch(dispatchers.io) {
            gateway.loadProductDetail(source.storeProductId).fold(
                onSuccess = { product ->
                    if (!isCurrentProductCommerceRequest(requestRevision, expectedTransitionId, expectedRoomId)) return@fold
                    updateState { current ->
                        when (action) {
                            LiveProductAction.VIEW -> current.copy(productCommerce = LiveProductCommerceState(
                                mode = LiveProductOverlayMode.DETAIL,
                                action = action,
                                sourceGoods = source,
                                product = product,
                            ))
                            // The default selection is the first value of the first attribute
                            // dimension; for example, dimensions [Color: red, blue] give the key
                            // "red" with quantity 1.
                            LiveProductAction.ADD_CART, LiveProductAction.BUY_NOW -> current.copy(productCommerce = LiveProductCommerceState(
                                mode = LiveProductOverlayMode.SPEC,
                                action = action,
                                sourceGoods = source,
                                product = product,
                                selectedAttrKey = product.productAttr.firstOrNull()?.values?.firstOrNull().orEmpty(),
                                quantity = 1,
                            ))
                        }
                    }
                },
                onFailure = { error ->
                    if (!isCurrentProductCommerceRequest(requestRevision, expectedTransitionId, expectedRoomId)) return@fold
                    updateState {
                        // On failure the overlay stays in LOADING with errorMessage set and
                        // submission cleared, keeping the source goods and action.
                        it.copy(
                            productCommerce = it.productCommerce.copy(
                                mode = LiveProductOverlayMode.LOADING,
                                isSubmitting = false,
                                errorMessage = error.localizedMessage ?: "商品加载失败",
                            ),
                        )
                    }
                },
            )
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
            updateState { it.copy(commerceError = "直播间已切换，请重新选择商品") }
            return null
        }
        if (snapshot.isGoodsLoading) {
            updateState { it.copy(commerceError = "商品信息正在刷新，请稍后再试") }
            return null
        }
        if (snapshot.goodsLoadError != null && !allowStaleView) {
            updateState { it.copy(commerceError = "商品状态暂时无法确认，请重新加载") }
            return null
        }
        // A match needs the same id, the current room and the same storeProductId, so a goods
        // entry re-pointed to another store product counts as gone.
        val current = snapshot.goods.firstOrNull { it.id == goods.id && it.roomId == currentRoomId && it.storeProductId == goods.storeProductId }
        if (current == null) {
            updateState { it.copy(commerceError = "商品已下架，请刷新购物袋") }
            // A vanished item also triggers a goods reload so the list catches up.
            retryGoods()
            return null
        }
        if (current.status != GoodsStatus.ON_SALE) {
            updateState { it.copy(commerceError = "商品已下架") }
            return null
        }
        if (current.storeProductId <= 0L) {
            updateState { it.copy(commerceError = unsupportedMessage) }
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
            gateway.validateLiveOrder(LiveOrderRequest(product.id, listOf(LiveOrderItem(product.id, 1)), source.id, sessionId)).fold(
                onSuccess = { review ->
                    if (!isCurrentProductCommerceRequest(requestRevision, expectedTransitionId, expectedRoomId)) return@fold
                    updateState { state ->
                        state.copy(
                            productCommerce = state.productCommerce.copy(
                                mode = LiveProductOverlayMode.SPEC,
                                action = action,
                                orderReview = review,
                                quantity = 1,
                                isMaterialBalanceRefreshing = false,
                                errorMessage = null,
                            ),
                        )
                    }
                },
                onFailure = { error ->
                    if (!isCurrentProductCommerceRequest(requestRevision, expectedTransitionId, expectedRoomId)) return@fold
                    updateState { it.copy(productCommerce = it.productCommerce.copy(mode = LiveProductOverlayMode.SPEC, isMaterialBalanceRefreshing = false, errorMessage = error.localizedMessage ?: "库存刷新失败")) }
                },
            )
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
}
