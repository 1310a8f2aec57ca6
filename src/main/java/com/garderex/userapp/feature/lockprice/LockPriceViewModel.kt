/*
 * Drives the lock-price screen. UI events enter through handleEvent, and each handler runs
 * repository calls inside launch. Results are folded into the single LockPriceState with
 * updateState, and one-off outcomes are reported as LockPriceEffect values through sendEffect.
 * Loading and creating orders share the isLoading, isRefreshing and isSubmitting flags, while one
 * price subscription held in priceObserveJob feeds goldPrice for the selected metal. Expiry checks
 * read the injected now function, so a caller can supply any clock.
 */
package com.garderex.userapp.feature.lockprice

import com.garderex.userapp.core.money.Weight
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.LockOrderStatus
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.hasActiveOrder
import com.garderex.userapp.domain.model.isLockOrderExpired
import com.garderex.userapp.domain.model.isWeightValid
import com.garderex.userapp.domain.repository.GoldPriceRepository
import com.garderex.userapp.domain.repository.LockPriceRepository
import kotlinx.coroutines.Job

class LockPriceViewModel(
    private val lockPriceRepository: LockPriceRepository,
    private val goldPriceRepository: GoldPriceRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val now: () -> Long = { currentTimeMillis() },
) : MviViewModel<LockPriceState, LockPriceEvent, LockPriceEffect>(
    initialState = LockPriceState(),
    dispatchers = dispatchers,
) {
    // Holds the only live price collection. It is replaced on every metal switch and cancelled in
    // onCleared, so at most one flow writes goldPrice at a time.
    private var priceObserveJob: Job? = null

    // Runs once at construction, so the order list and the gold price start loading before the
    // first event arrives.
    init {
        onLoadOrders()
        observePriceForMetal(MetalType.GOLD)
    }

    override fun handleEvent(event: LockPriceEvent) {
        when (event) {
            LockPriceEvent.LoadOrders -> onLoadOrders()
            // Refresh differs from LoadOrders only in the flag it raises: isRefreshing instead of
            // isLoading.
            LockPriceEvent.Refresh -> onLoadOrders(refreshing = true)
            is LockPriceEvent.CreateOrder -> onCreateOrder(event.metalCode, event.weightStr)
            is LockPriceEvent.CancelOrder -> onCancelOrder(event.id)
            is LockPriceEvent.SelectMetal -> onSelectMetal(event.metal)
            is LockPriceEvent.WeightChanged -> updateState { it.copy(inputWeight = event.value) }
            // Retry takes the same load path, so it is ignored while a load or refresh is still
            // running.
            LockPriceEvent.Retry -> onLoadOrders()
        }
    }

    private fun onLoadOrders(refreshing: Boolean = false) {
        // The guard reads state synchronously before launch, so a second load request while either
        // flag is set is dropped, not queued.
        if (currentState.isLoading || currentState.isRefreshing) return
        launch {
            updateState {
                if (refreshing) it.copy(isRefreshing = true, error = null)
                else it.copy(isLoading = true, error = null)
            }
            when (val result = lockPriceRepository.getOrders()) {
                is ApiResult.Success -> {
                    val orders = result.data
                    // Mark expired locally
                    val nowMs = now()
                    // Only LOCKED orders can become EXPIRED here. A LOCKED order past its expiry
                    // at nowMs is collected, while CANCELLED or already EXPIRED orders are left as
                    // they are.
                    val expiredIds = orders
                        .filter { it.status == LockOrderStatus.LOCKED && isLockOrderExpired(it, nowMs) }
                        .map { it.id }
                    // Each expired id is written back through the repository, one call at a time,
                    // before the list is published, so the stored copy and the displayed list
                    // agree.
                    for (id in expiredIds) {
                        lockPriceRepository.updateLocalStatus(id, LockOrderStatus.EXPIRED)
                    }
                    // Keeps the server's ordering and copies only the expired entries with the new
                    // status.
                    val updated = orders.map { order ->
                        if (order.id in expiredIds) order.copy(status = LockOrderStatus.EXPIRED) else order
                    }
                    updateState { it.copy(orders = updated, isLoading = false, isRefreshing = false, error = null) }
                }
                is ApiResult.Error -> {
                    updateState { it.copy(isLoading = false, isRefreshing = false, error = result.message) }
                    sendEffect(LockPriceEffect.ShowError(result.message))
                }
                is ApiResult.NetworkError -> {
                    // The same mapped text goes into state.error and into the ShowError effect.
                    val msg = messageFor(result)
                    updateState { it.copy(isLoading = false, isRefreshing = false, error = msg) }
                    sendEffect(LockPriceEffect.ShowError(msg))
                }
                else -> updateState { it.copy(isLoading = false, isRefreshing = false) }
            }
        }
    }

    private fun onCreateOrder(metalCode: Int, weightStr: String) {
        // 精度 ≤ 2 位，自动向下取整
        val weightR = runCatching { Weight.ofGramsRoundDown(weightStr) }
        if (weightR.isFailure) {
            // Validation failures only emit an effect and leave state, including the typed weight,
            // unchanged. sendEffect is called inside launch.
            launch { sendEffect(LockPriceEffect.ShowError("克重格式不正确，请输入数字（如：10.5）")) }
            return
        }
        val weight = weightR.getOrThrow()

        if (!isWeightValid(weight)) {
            launch { sendEffect(LockPriceEffect.ShowError("克重需在 1g ~ 10000g 范围内（精度 ≤ 0.01g）")) }
            return
        }

        // 每金属限 1 条活跃锁价单
        if (currentState.isCreating) return
        val nowMs = now()
        // Checked against the orders currently in state, which means the last load plus any orders
        // created or cancelled since then.
        if (hasActiveOrder(currentState.orders, metalCode, nowMs)) {
            launch { sendEffect(LockPriceEffect.ShowError("该金属已有活跃锁价单，请等待到期或取消后再创建")) }
            return
        }

        // Maps the numeric code back to a MetalType. A code with no matching entry stops creation
        // here.
        val metal = MetalType.entries.firstOrNull { it.code == metalCode }
        if (metal == null) {
            launch { sendEffect(LockPriceEffect.ShowError("未知金属类型")) }
            return
        }

        // Takes a one-shot snapshot for metalCode instead of state.goldPrice, so the check holds
        // even when another metal tab is selected.
        val currentPrice = goldPriceRepository.currentPrice(metal)
        // Creation is refused when the price is missing, stale or not positive. The price itself
        // is not passed to createOrder.
        if (currentPrice == null || currentPrice.isStale || currentPrice.buyPrice.fen <= 0) {
            launch { sendEffect(LockPriceEffect.ShowError("当前价格不可用，请稍后重试")) }
            return
        }

        updateState { it.copy(isCreating = true) }
        launch {
            // Every result branch below sets isSubmitting back to false.
            when (val result = lockPriceRepository.createOrder(metalCode, weight)) {
                is ApiResult.Success -> {
                    // The new order is prepended so it shows first, and weight is cleared for the
                    // next entry.
                    updateState {
                        it.copy(
                            orders = listOf(result.data) + it.orders,
                            inputWeight = "",
                            isCreating = false,
                        )
                    }
                    sendEffect(LockPriceEffect.CreateSuccess(result.data.orderNo))
                }
                is ApiResult.Error -> {
                    updateState { it.copy(isCreating = false) }
                    sendEffect(LockPriceEffect.ShowError(result.message))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(isCreating = false) }
                    sendEffect(LockPriceEffect.ShowError(messageFor(result)))
                }
                else -> updateState { it.copy(isCreating = false) }
            }
        }
    }

    private fun onCancelOrder(id: Long) {
        launch {
            // No flag is raised while cancelling. On success only the matching order's status
            // changes locally, without a reload.
            when (val result = lockPriceRepository.cancelOrder(id)) {
                is ApiResult.Success -> {
                    updateState {
                        it.copy(orders = it.orders.map { o ->
                            if (o.id == id) o.copy(status = LockOrderStatus.CANCELLED) else o
                        })
                    }
                    sendEffect(LockPriceEffect.CancelSuccess)
                }
                is ApiResult.Error -> sendEffect(LockPriceEffect.ShowError(result.message))
                is ApiResult.NetworkError -> sendEffect(LockPriceEffect.ShowError(messageFor(result)))
                else -> Unit
            }
        }
    }

    // 切换金属 tab 时同步更新当前有效价格；订阅流供后续实时更新
    private fun onSelectMetal(newMetal: MetalType) {
        // Reselecting the current tab does nothing and keeps the existing subscription.
        if (newMetal == currentState.selectedMetal) return
        // The snapshot fills goldPrice right away, before the new flow emits its first value.
        updateState { it.copy(currentPrice = goldPriceRepository.currentPrice(newMetal), selectedMetal = newMetal) }
        observePriceForMetal(newMetal)
    }

    private fun observePriceForMetal(metal: MetalType) {
        // Cancelling first stops the previous metal's flow from overwriting goldPrice after the
        // switch.
        priceObserveJob?.cancel()
        priceObserveJob = launch {
            goldPriceRepository.observePrice(metal).collect { price ->
                updateState { it.copy(currentPrice = price) }
            }
        }
    }

    // The when covers every NetworkErrorType, so a new type needs a message here before this
    // compiles.
    private fun messageFor(error: ApiResult.NetworkError): String = when (error.type) {
        NetworkErrorType.TIMEOUT -> "网络连接超时，请稍后重试"
        NetworkErrorType.NO_CONNECTION -> "网络不可用，请检查网络连接后重试"
        NetworkErrorType.SERVER_ERROR -> "服务器繁忙，请稍后重试"
        NetworkErrorType.UNKNOWN -> "操作失败，请稍后重试"
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the price collection after the base cleanup and drops the reference.
        priceObserveJob?.cancel()
        priceObserveJob = null
    }

    companion object {
        const val GENERIC_ERROR = "操作失败，请稍后重试"
    }
}
