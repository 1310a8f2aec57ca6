/*
 * Drives the gold bar order detail screen. handleEvent routes each event to load, pay, cancel or
 * confirmReceive, which read currentState, write it through updateState and send one-off toasts or
 * navigation through sendEffect. The state's operating flag is shared by cancel and confirmReceive
 * so only one of them runs at a time. After either succeeds, the detail is reloaded, and that
 * reload also clears operating.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository
import com.garderex.userapp.feature.order.loadPickupStoreInfo

/**
 * Used when getDetail returns a network error or any result type other than Success or Error.
 */
private const val LOAD_FAILURE_MESSAGE: String = "加载失败，请稍后重试"

/**
 * 金条订单详情 VM。
 *
 * - [orderNo] 为空串时直接给出错误，不发起加载。
 * - 取消/确认收货成功后重新 `load()` 拉取详情。
 * - 详情含 `deliveryType=2`（门店自提）时，在详情加载完成后再拉取门店信息。
 */
class GoldBarOrderDetailViewModel(
    private val orderNo: String,
    private val repository: GoldBarOrderListRepository,
    private val configApi: MiniProgramConfigApi,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<GoldBarOrderDetailState, GoldBarOrderDetailEvent, GoldBarOrderDetailEffect>(
    GoldBarOrderDetailState(),
    dispatchers,
) {

    /**
     * A blank or whitespace-only order number never starts a request, so the state keeps this
     * error with loading false.
     */
    init {
        if (orderNo.isBlank()) {
            updateState { it.copy(loading = false, error = "订单号不能为空") }
        } else {
            sendEvent(GoldBarOrderDetailEvent.Load)
        }
    }

    override fun handleEvent(event: GoldBarOrderDetailEvent) {
        when (event) {
            GoldBarOrderDetailEvent.Load -> load()
            GoldBarOrderDetailEvent.Retry -> load()
            GoldBarOrderDetailEvent.Pay -> pay()
            GoldBarOrderDetailEvent.Cancel -> cancel()
            GoldBarOrderDetailEvent.ConfirmReceive -> confirmReceive()
        }
    }

    /**
     * Load and Retry both end up here, and every run clears the previous error before fetching.
     */
    private fun load() {
        launch {
            updateState { it.copy(loading = true, error = null) }
            when (val r = repository.getDetail(orderNo)) {
                is ApiResult.Success -> {
                    val detail = r.data
                    // Resets operating as well, because the success paths of cancel and
                    // confirmReceive call load() and depend on it to clear that flag.
                    updateState { it.copy(detail = detail, loading = false, operating = false, error = null) }
                    // The store info is fetched only after the detail is stored, so the detail
                    // shows first. The second update changes only pickupStore.
                    if (detail.deliveryType == 2) {
                        val store = configApi.loadPickupStoreInfo()
                        updateState { it.copy(pickupStore = store) }
                    }
                }
                is ApiResult.Error ->
                    updateState { it.copy(loading = false, operating = false, error = r.message) }
                is ApiResult.NetworkError ->
                    updateState { it.copy(loading = false, operating = false, error = LOAD_FAILURE_MESSAGE) }
                else ->
                    updateState { it.copy(loading = false, operating = false, error = LOAD_FAILURE_MESSAGE) }
            }
        }
    }

    private fun pay() {
        // Uses the order number from the loaded detail when there is one, and otherwise the
        // constructor value, for example before the first load finishes.
        val orderNo = currentState.detail?.orderNo ?: this.orderNo
        if (orderNo.isBlank()) return
        sendEffect(GoldBarOrderDetailEffect.NavigatePay(orderNo))
    }

    private fun cancel() {
        // Does nothing when no detail has loaded yet, and also while a cancel or confirm is still
        // in flight.
        val detail = currentState.detail ?: return
        if (currentState.operating) return
        // An id of zero or less never reaches the repository; the user only gets a toast asking
        // them to refresh.
        if (detail.id <= 0L) {
            sendEffect(GoldBarOrderDetailEffect.ShowToast("订单信息异常，请刷新后重试"))
            return
        }
        // Set before launch, so a repeated tap that arrives before the coroutine runs still hits
        // the operating guard.
        updateState { it.copy(operating = true, error = null) }
        launch {
            when (val r = repository.cancelOrder(detail.id)) {
                is ApiResult.Success -> {
                    sendEffect(GoldBarOrderDetailEffect.ShowToast("取消订单成功"))
                    // The reload clears operating whether the fetch succeeds or fails.
                    load()
                }
                is ApiResult.Error -> {
                    // On failure only operating is restored, so the buttons work again and the
                    // detail stays as it was.
                    updateState { it.copy(operating = false) }
                    sendEffect(GoldBarOrderDetailEffect.ShowToast(r.message))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(operating = false) }
                    sendEffect(GoldBarOrderDetailEffect.ShowToast("网络异常，请稍后重试"))
                }
                else -> updateState { it.copy(operating = false) }
            }
        }
    }

    /**
     * Follows the same guards and flow as cancel, with a different repository call and message.
     */
    private fun confirmReceive() {
        val detail = currentState.detail ?: return
        if (currentState.operating) return
        if (detail.id <= 0L) {
            sendEffect(GoldBarOrderDetailEffect.ShowToast("订单信息异常，请刷新后重试"))
            return
        }
        updateState { it.copy(operating = true, error = null) }
        launch {
            when (val r = repository.confirmReceive(detail.id)) {
                is ApiResult.Success -> {
                    sendEffect(GoldBarOrderDetailEffect.ShowToast("确认收货成功"))
                    load()
                }
                is ApiResult.Error -> {
                    updateState { it.copy(operating = false) }
                    sendEffect(GoldBarOrderDetailEffect.ShowToast(r.message))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(operating = false) }
                    sendEffect(GoldBarOrderDetailEffect.ShowToast("网络异常，请稍后重试"))
                }
                else -> updateState { it.copy(operating = false) }
            }
        }
    }
}
