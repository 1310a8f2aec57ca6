/*
 * Drives a metal price alert screen: it loads the user's alerts, lets the user create or cancel
 * one, and pops up a notice when a live price first meets an alert's condition. handleEvent sends
 * each event to a load, create or cancel routine. Each routine calls AutoTradeRepository, writes
 * the outcome into immutable state and reports success or failure as one-time effects. A monitor
 * job runs one price collector per metal and checks each emitted price against the alerts held in
 * state. Loading, cancelling and monitoring share the set of notified alert ids, so each active
 * alert is announced at most once.
 */
package com.garderex.userapp.feature.autotrade

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.AlertDirection
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.isAlertTriggered
import com.garderex.userapp.domain.repository.AutoTradeRepository
import com.garderex.userapp.domain.repository.GoldPriceRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 自动交易提醒 ViewModel，继承 MviViewModel。
 *
 * - 通过 [handleEvent] 处理用户事件
 * - 通过 [updateState] 更新状态（不可变）
 * - 通过 [sendEffect] 发送一次性效果
 */
class AutoTradeViewModel(
    private val repository: AutoTradeRepository,
    private val goldPriceRepository: GoldPriceRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<AutoTradeState, AutoTradeEvent, AutoTradeEffect>(AutoTradeState(), dispatchers) {

    /**
     * Ids of alerts the monitor has already announced; add returns false for a repeat id, which
     * suppresses a second ShowAlert. Reloads and cancels prune it.
     */
    private val _notifiedAlertIds = mutableSetOf<Long>()
    /**
     * Parent of the per-metal collectors; cancelling it stops them all, so only one set ever runs.
     */
    private var priceMonitorJob: Job? = null

    /**
     * The monitor starts before the first load finishes, so it sees an empty alert list until a
     * successful load replaces the list and restarts it.
     */
    init {
        onLoadAlerts()
        startPriceMonitor()
    }

    /**
     * LoadAlerts and Retry share the non-refresh path; the input events only copy values into
     * state, which onCreateAlert reads later.
     */
    override fun handleEvent(event: AutoTradeEvent) {
        when (event) {
            is AutoTradeEvent.LoadAlerts -> onLoadAlerts()
            is AutoTradeEvent.Refresh -> onLoadAlerts(isRefresh = true)
            is AutoTradeEvent.SelectTab -> updateState { it.copy(selectedTab = event.tab) }
            is AutoTradeEvent.SelectMetal -> updateState { it.copy(selectedMetal = event.metal) }
            is AutoTradeEvent.TargetPriceChanged -> updateState { it.copy(targetPriceInput = event.value) }
            is AutoTradeEvent.DirectionChanged -> updateState { it.copy(selectedDirection = event.direction) }
            is AutoTradeEvent.CreateAlert -> onCreateAlert()
            is AutoTradeEvent.CancelAlert -> onCancelAlert(event.id)
            is AutoTradeEvent.Retry -> onLoadAlerts()
        }
    }

    private fun onLoadAlerts(isRefresh: Boolean = false) {
        // A load or refresh already in flight turns any new request into a no-op, so a Retry or
        // post-create reload during a load is dropped.
        if (currentState.isLoading || currentState.isRefreshing) return
        launch {
            updateState {
                // A refresh sets isRefreshing instead of isLoading so the two indicators stay
                // separate; both clear the previous error.
                if (isRefresh) it.copy(isRefreshing = true, error = null)
                else it.copy(isLoading = true, error = null)
            }
            when (val result = repository.getAlerts()) {
                is ApiResult.Success -> {
                    // Only untriggered ids stay in the notified set: notified {1,2,3} with server
                    // alerts 1 (untriggered) and 2 (triggered) leaves {1}.
                    val activeIds = result.data.filterNot { it.triggered }.map { it.id }.toSet()
                    _notifiedAlertIds.retainAll(activeIds)
                    updateState {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            alerts = result.data,
                            error = null,
                        )
                    }
                    // Cancels and relaunches the per-metal collectors after the alert list is
                    // replaced.
                    startPriceMonitor()
                }
                is ApiResult.Error -> {
                    // The inline error is kept only when no alerts are shown; with a list already
                    // on screen the list stays and the message goes out only as a ShowError
                    // effect.
                    updateState { it.copy(isLoading = false, isRefreshing = false, error = if (it.alerts.isNotEmpty()) null else result.message) }
                    sendEffect(AutoTradeEffect.ShowError(result.message))
                }
                is ApiResult.NetworkError -> {
                    val message = messageFor(result)
                    updateState { it.copy(isLoading = false, isRefreshing = false, error = if (it.alerts.isNotEmpty()) null else message) }
                    sendEffect(AutoTradeEffect.ShowError(message))
                }
                else -> updateState { it.copy(isLoading = false, isRefreshing = false) }
            }
        }
    }

    private fun onCreateAlert() {
        // Snapshot taken before launch, so the metal, direction and input sent are those at the
        // moment of the event, not later edits.
        val state = currentState
        val targetStr = state.targetPriceInput
        // A malformed input such as "abc" makes Money.ofYuan fail, and runCatching turns that into
        // null.
        val parsedPrice = runCatching { Money.ofYuan(targetStr) }.getOrNull()
        if (parsedPrice == null) {
            sendEffect(AutoTradeEffect.ShowError("请输入有效的目标价格（如：400.00）"))
            return
        }
        // Parsed but non-positive amounts such as "0" are rejected before any request is made.
        if (parsedPrice.fen <= 0) {
            sendEffect(AutoTradeEffect.ShowError("目标价格必须大于 0"))
            return
        }
        launch {
            // isSubmitting marks the request in flight, and every branch below resets it.
            updateState { it.copy(isCreating = true) }
            when (val result = repository.createAlert(
                metalCode = state.selectedMetal.code,
                targetPrice = parsedPrice.fen,
                direction = state.selectedDirection,
            )) {
                is ApiResult.Success -> {
                    // On success the input is cleared and the tab moves to RECORDS before the list
                    // is fetched again.
                    updateState {
                        it.copy(
                            isCreating = false,
                            targetPriceInput = "",
                            selectedTab = AutoTradeTab.RECORDS,
                        )
                    }
                    sendEffect(AutoTradeEffect.CreateSuccess)
                    onLoadAlerts()
                }
                is ApiResult.Error -> {
                    updateState { it.copy(isCreating = false) }
                    sendEffect(AutoTradeEffect.ShowError(result.message))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(isCreating = false) }
                    sendEffect(AutoTradeEffect.ShowError(messageFor(result)))
                }
                else -> updateState { it.copy(isCreating = false) }
            }
        }
    }

    /**
     * No progress flag here; on success the alert is removed from the local list instead of
     * refetched, and its id leaves the notified set.
     */
    private fun onCancelAlert(id: Long) {
        launch {
            when (val result = repository.cancelAlert(id)) {
                is ApiResult.Success -> {
                    _notifiedAlertIds.remove(id)
                    updateState { it.copy(alerts = it.alerts.filter { a -> a.id != id }) }
                    sendEffect(AutoTradeEffect.CancelSuccess)
                }
                is ApiResult.Error -> sendEffect(AutoTradeEffect.ShowError(result.message))
                is ApiResult.NetworkError -> sendEffect(AutoTradeEffect.ShowError(messageFor(result)))
                else -> {}
            }
        }
    }

    /**
     * 监听各金属实时价格，对比 ABOVE/BELOW 目标价，
     * 首次触发时弹出提醒。
     */
    private fun startPriceMonitor() {
        // Cancelling first keeps repeated calls from stacking duplicate collectors.
        priceMonitorJob?.cancel()
        priceMonitorJob = launch {
            // Each metal gets a child coroutine of priceMonitorJob.
            for (metalType in MetalType.entries) {
                // 作为子协程启动，取消 priceMonitorJob 时一并停止
                this.launch {
                    goldPriceRepository.observePrice(metalType).collect { livePrice ->
                        if (livePrice == null || livePrice.isStale) return@collect

                        // Alerts are read from current state on every emission, so creates and
                        // cancels apply without restarting the collectors.
                        val alerts = currentState.alerts
                        val newlyTriggered = alerts.filter { alert ->
                            val currentPrice = if (alert.isBuy) livePrice.buyPrice else livePrice.sellPrice
                            // Triggered alerts and alerts for other metals are skipped before any
                            // price comparison.
                            if (alert.triggered) return@filter false
                            if (alert.metalCode != metalType.code) return@filter false

                            val conditionMet = isAlertTriggered(
                                currentPriceFen = currentPrice.fen,
                                targetPriceFen = alert.targetPrice.fen,
                                direction = alert.direction,
                            )
                            // && short-circuits, so an id is recorded only when the condition
                            // holds; if gold stays above a 400 target over several ticks, add
                            // returns false after the first, giving one notice.
                            conditionMet && _notifiedAlertIds.add(alert.id)
                        }

                        for (alert in newlyTriggered) {
                            // The buy or sell side is picked again so the message shows the same
                            // price that was checked.
                            val currentPrice = if (alert.isBuy) livePrice.buyPrice else livePrice.sellPrice
                            // Any direction other than ABOVE is worded as falling to or below the
                            // target.
                            val dir = if (alert.direction == AlertDirection.ABOVE) "已达到或超过" else "已下降至或低于"
                            // This when covers every MetalType, so a new metal needs a display
                            // name here.
                            val metalName = when (metalType) {
                                MetalType.GOLD -> "黄金"
                                MetalType.PLATINUM -> "铂金"
                                MetalType.SILVER -> "白银"
                            }
                            sendEffect(
                                AutoTradeEffect.ShowAlert(
                                    "${metalName}当前价格 ${currentPrice.formatYuan()} 元 ${dir}目标价 ${alert.targetPrice.formatYuan()} 元",
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns each network failure type into its user-facing retry message; the when covers all
     * types.
     */
    private fun messageFor(error: ApiResult.NetworkError): String {
        return when (error.type) {
            NetworkErrorType.TIMEOUT -> "网络连接超时，请稍后重试"
            NetworkErrorType.NO_CONNECTION -> "网络不可用，请检查网络连接后重试"
            NetworkErrorType.SERVER_ERROR -> "服务器繁忙，请稍后重试"
            NetworkErrorType.UNKNOWN -> "操作失败，请稍后重试"
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the collectors explicitly and drops the handle once the ViewModel is cleared.
        priceMonitorJob?.cancel()
        priceMonitorJob = null
    }
}
