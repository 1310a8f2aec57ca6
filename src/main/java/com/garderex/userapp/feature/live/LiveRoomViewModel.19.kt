/*
 * Runs the product purchase overlay of a live room: confirming a spec purchase, preparing a
 * material top-up for weight-priced goods, and submitting that top-up. Each action captures the
 * room id, transition id, session id and source goods, bumps a shared revision, cancels the
 * previous commerce job and starts new work on the io dispatcher. Results are applied only if
 * isCurrentProductCommerceRequest accepts the captured values. The flags isSubmitting,
 * isMaterialBalanceRefreshing and isMaterialTopUpSubmitting block re-entry. Confirming a top-up
 * needs the confirmation that a successful prepare stored, so prepare must run first.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.domain.model.LiveGoods
import com.garderex.userapp.domain.repository.LiveProductCommerceRepository
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCoordinator
import com.garderex.userapp.feature.materialtopup.MaterialTopUpPrepareResult
import com.garderex.userapp.feature.materialtopup.MaterialTopUpRequest
import com.garderex.userapp.feature.materialtopup.MaterialTopUpSubmitResult
import com.garderex.userapp.feature.product.selectedPurchaseStock
import kotlinx.coroutines.Job

/**
 * When liveProductCommerceRepository is null, confirmProductAction returns at once and no purchase
 * can be sent; the top-up paths do not use it.
 */
class LiveRoomViewModel(
    private val liveProductCommerceRepository: LiveProductCommerceRepository?,
    private val materialTopUpCoordinator: MaterialTopUpCoordinator,
    dispatchers: CoroutineDispatchers,
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>(
    initialState = LiveRoomState(),
    dispatchers = dispatchers,
) {
    /**
     * Captured by every commerce request and passed to the staleness check along with the
     * revision.
     */
    private var currentRoomId: Long = 0L
    /**
     * Captured together with currentRoomId, so a result from before a room transition can be told
     * apart from a current one.
     */
    private var roomTransitionId: Long = 0L

    // Bumped for every product commerce request; results of superseded requests are dropped.
    private var productCommerceRequestRevision: Long = 0L
    /**
     * One slot shared by all three actions: starting any action cancels the one in flight, so at
     * most one commerce call runs at a time.
     */
    private var productCommerceJob: Job? = null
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
            updateState { it.copy(operationError = "产品库存不足，请选择其它") }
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
            performProductAction(
                action = action,
                repository = repository,
                product = product,
                attrValueId = attrValueId,
                quantity = quantity,
                roomId = roomId,
                sessionId = sessionId,
                requestRevision = requestRevision,
                transitionId = transitionId,
                sourceGoods = sourceGoods,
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
            updateState { it.copy(operationError = "商品克重异常") }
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
                    requiredWeightGrams = requiredWeight,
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
                            operationError = result.message,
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
                operationError = message,
            )
        }
    }
}
