/*
 * Drives a group-buy product detail screen: each event either copies the immutable state or starts
 * a repository call on the io dispatcher. load fetches the detail, one request at a time, and
 * preselects the first spec's selection key. join checks timing, capacity, prior sign-up and spec
 * choice locally before calling reserve. A successful reserve emits a navigation effect; every
 * failure goes through fail.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.repository.GroupBuyRepository

class GroupBuyDetailViewModel(
    val activityId: Long,
    private val repository: GroupBuyRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<GroupBuyDetailState, GroupBuyDetailEvent, GroupBuyDetailEffect>(
    initialState = GroupBuyDetailState(),
    dispatchers = dispatchers,
) {
    override fun handleEvent(event: GroupBuyDetailEvent) {
        when (event) {
            GroupBuyDetailEvent.Load -> load()
            is GroupBuyDetailEvent.SelectSpec -> updateState { it.copy(selectedAttrValueId = event.attrValueId) }
            is GroupBuyDetailEvent.ChangeQuantity -> updateQuantity(event.delta)
            GroupBuyDetailEvent.OpenSpecSheet -> updateState { it.copy(showSpecSheet = true) }
            GroupBuyDetailEvent.CloseSpecSheet -> updateState { it.copy(showSpecSheet = false) }
            GroupBuyDetailEvent.Join -> join()
        }
    }

    private fun load() {
        // loading is set before the coroutine starts, so a second Load sent meanwhile returns here
        // instead of issuing a duplicate request.
        if (currentState.loading) return
        updateState { it.copy(loading = true, error = null) }
        launch(dispatchers.io) {
            when (val result = repository.getProductDetail(activityId)) {
                is ApiResult.Success -> updateState {
                    // With no specs, firstOrNull gives null and orEmpty stores an empty string as
                    // the selection.
                    val selected = result.data.specs.firstOrNull()
                        ?.selectionKey
                        .orEmpty()
                    it.copy(
                        loading = false,
                        detail = result.data,
                        selectedAttrValueId = selected,
                    )
                }
                else -> fail(result.messageOr("加载团购商品失败"))
            }
        }
    }

    private fun updateQuantity(delta: Int) {
        // Without a loaded detail the quantity is capped at 999
        val maxQuota = currentState.detail?.quota ?: 999
        // Worked example: quantity 1 with delta -1 stays at 1; with quota 5, quantity 5 and delta
        // +1 it stays at 5.
        updateState { it.copy(quantity = (it.quantity + delta).coerceIn(1, maxQuota)) }
    }

    private fun join() {
        val state = currentState
        val detail = state.detail ?: return
        // Matched by comparing each spec's selection key with the stored id; null when none
        // matches.
        val selectedSpec = detail.specs.firstOrNull { it.selectionKey == state.selectedAttrValueId }
        val nowMs = currentTimeMillis()
        if (state.joining) return
        // A start or stop time of zero or less means no bound, so that check is skipped.
        if (detail.stopTimeMs > 0L && nowMs >= detail.stopTimeMs) {
            fail("拼团已结束")
            return
        }
        if (detail.startTimeMs > 0L && nowMs < detail.startTimeMs) {
            fail("拼团尚未开始")
            return
        }
        // people of 0 turns off the capacity check; with people 10 and sales 10 the group counts
        // as full.
        if (detail.product.people > 0 && detail.product.sales >= detail.product.people) {
            fail("团购已满员,请选择其他团购进行报名")
            return
        }
        if (detail.userJoined) {
            fail("您已报名，请勿重复报名")
            return
        }
        // Opens the spec sheet as well as reporting the error, so the user can pick a spec right
        // away.
        if (detail.specs.isNotEmpty() && selectedSpec == null) {
            updateState { it.copy(showSpecSheet = true) }
            fail("请选择规格")
            return
        }
        // A blank id is sent to reserve as an empty string, and the navigation effect receives it
        // back as an empty string.
        val attrValueId = selectedSpec?.attrValueId?.takeIf { it.isNotBlank() }
        updateState { it.copy(joining = true) }
        launch(dispatchers.io) {
            // Reads state captured when join started, so a quantity change made during the request
            // is not sent.
            when (val result = repository.reserve(activityId, state.quantity, attrValueId.orEmpty())) {
                is ApiResult.Success -> {
                    updateState { it.copy(joining = false) }
                    sendEffect(
                        GroupBuyDetailEffect.NavigateDeposit(
                            activityId = activityId,
                            pinkOrderId = result.data.pinkOrderId,
                            purchaseQuantity = state.quantity,
                            attrValueId = attrValueId.orEmpty(),
                        ),
                    )
                }
                else -> {
                    updateState { it.copy(joining = false) }
                    fail(result.messageOr("报名失败，请稍后重试"))
                }
            }
        }
    }

    /**
     * Clears both busy flags, so it ends either a load or a join, and stores the message in state
     * while also emitting it once as an effect.
     */
    private fun fail(message: String) {
        updateState {
            it.copy(
                loading = false,
                joining = false,
                error = message,
            )
        }
        sendEffect(GroupBuyDetailEffect.ShowError(message))
    }
}
