/*
 * Loads one group-buy order by orderId into state and turns the primary button into a navigation
 * effect. Load fetches the order once on the io dispatcher. On success it stores the order;
 * otherwise it clears loading and emits an error effect with a fallback message. PrimaryAction
 * reads the order from currentState, so it only acts after a successful load. The weights sheet is
 * a plain visibility toggle in state.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.GroupBuyOrder
import com.garderex.userapp.domain.repository.GroupBuyRepository

/**
 * 参团订单详情ViewModel。
 * 主操作为「查看拼团」或「尾款支付」。
 */
class GroupBuyOrderDetailViewModel(
    val orderId: String,
    private val repository: GroupBuyRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<GroupBuyOrderDetailState, GroupBuyOrderDetailEvent, GroupBuyOrderDetailEffect>(
    initialState = GroupBuyOrderDetailState(),
    dispatchers = dispatchers,
) {
    /**
     * Set before the request starts, so any later Load is ignored even if the first request
     * failed.
     */
    private var loaded = false

    override fun handleEvent(event: GroupBuyOrderDetailEvent) {
        when (event) {
            GroupBuyOrderDetailEvent.Load -> if (!loaded) {
                loaded = true
                load()
            }

            GroupBuyOrderDetailEvent.ShowWeights -> updateState { copy(showWeights = true) }
            GroupBuyOrderDetailEvent.HideWeights -> updateState { copy(showWeights = false) }
            GroupBuyOrderDetailEvent.PrimaryAction -> primaryAction()
        }
    }

    private fun load() {
        // Raised before launching, so progress shows before the repository answers.
        updateState { copy(loading = true) }
        launch(dispatchers.io) {
            when (val r = repository.getOrderDetail(orderId)) {
                is ApiResult.Success -> updateState { copy(loading = false, order = r.data) }
                else -> {
                    updateState { copy(loading = false) }
                    sendEffect(GroupBuyOrderDetailEffect.ShowError(r.messageOr("加载订单详情失败")))
                }
            }
        }
    }

    private fun primaryAction() {
        // Null until a load succeeds, so the action does nothing before then.
        val order = currentState.order ?: return
        // 状态为4或6且已有拼团ID →「尾款支付」
        if ((order.status == 4 || order.status == 6) && order.pink.id > 0) {
            // Example: status 6 with pink.id 12 goes to final payment for 12, while status 4 with
            // pink.id 0 falls through to the product page.
            sendEffect(GroupBuyOrderDetailEffect.NavigateFinalPayment(order.pink.id))
        } else {
            // 其他情况 →「查看拼团」进入商品页
            sendEffect(GroupBuyOrderDetailEffect.NavigateProduct(order.combinationId))
        }
    }
}
