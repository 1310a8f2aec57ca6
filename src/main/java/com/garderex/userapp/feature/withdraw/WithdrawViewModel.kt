/*
 * Drives the withdrawal screen. handleEvent either copies form edits into state or starts a
 * repository call to load, create or cancel orders. Each call runs in a launched coroutine that
 * maps the ApiResult into new state and sends failures as one-shot ShowError effects. Creating an
 * order checks the typed weight first. If creation succeeds, the input is cleared and the list is
 * reloaded, while a successful cancel removes the order from the local list.
 */
package com.garderex.userapp.feature.withdraw

import com.garderex.userapp.core.money.Weight
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.WithdrawRepository

class WithdrawViewModel(
    private val repository: WithdrawRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<WithdrawState, WithdrawEvent, WithdrawEffect>(
    WithdrawState(),
    dispatchers,
) {

    /**
     * Orders load as soon as the view model is built, so the screen needs no first LoadOrders
     * event.
     */
    init {
        onLoadOrders()
    }

    /**
     * Form edits are stored as raw values, so inputWeight may hold any text until CreateOrder
     * checks it.
     */
    override fun handleEvent(event: WithdrawEvent) {
        when (event) {
            WithdrawEvent.LoadOrders -> onLoadOrders()
            WithdrawEvent.CreateOrder -> onCreateOrder()

            is WithdrawEvent.SelectMetal -> {
                updateState { it.copy(selectedMetal = event.metal) }
            }

            is WithdrawEvent.WeightChanged -> {
                updateState { it.copy(inputWeight = event.value) }
            }

            is WithdrawEvent.SetFulfillmentType -> {
                updateState { it.copy(fulfillmentType = event.type) }
            }

            is WithdrawEvent.CancelOrder -> onCancelOrder(event.orderNo)
            WithdrawEvent.Retry -> onLoadOrders()
        }
    }

    private fun onLoadOrders() {
        launch {
            // errorMessage is cleared first so an old failure does not stay on screen while the
            // new request runs.
            updateState { it.copy(isLoading = true, error = null) }

            // Any other result, such as Loading, only clears isLoading so the spinner cannot get
            // stuck.
            when (val result = repository.getOrders()) {
                is ApiResult.Success -> {
                    updateState {
                        it.copy(
                            isLoading = false,
                            orders = result.data,
                            error = null,
                        )
                    }
                }
                is ApiResult.Error -> {
                    // The error is both kept in state for lasting display and sent as an effect
                    // for a one-time notice.
                    updateState { it.copy(isLoading = false, error = result.message) }
                    sendEffect(WithdrawEffect.ShowError(result.message))
                }
                is ApiResult.NetworkError -> {
                    val message = messageFor(result)
                    updateState { it.copy(isLoading = false, error = message) }
                    sendEffect(WithdrawEffect.ShowError(message))
                }
                else -> updateState { it.copy(isLoading = false) }
            }
        }
    }

    private fun onCreateOrder() {
        // State is read once before launching, so the request uses the values the user had when
        // the event arrived, even if they are edited during the call.
        val state = currentState
        // Validation runs synchronously and sends its own error. If it fails, nothing is launched
        // and isSubmitting never turns on.
        val weight = parseAndValidateWeight(state.inputWeight) ?: return

        launch {
            updateState { it.copy(isCreating = true) }

            when (
                val result = repository.createOrder(
                    state.selectedMetal,
                    weight,
                    state.fulfillmentType,
                )
            ) {
                is ApiResult.Success -> {
                    // Only the weight is cleared, so the selected metal and fulfillment type carry
                    // over to the next order.
                    updateState {
                        it.copy(
                            isCreating = false,
                            inputWeight = "",
                        )
                    }
                    sendEffect(WithdrawEffect.CreateSuccess(result.data))
                    // The list is fetched again, because the new order's data goes only to the
                    // effect.
                    onLoadOrders()
                }
                is ApiResult.Error -> {
                    updateState { it.copy(isCreating = false) }
                    sendEffect(WithdrawEffect.ShowError(result.message))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(isCreating = false) }
                    sendEffect(WithdrawEffect.ShowError(messageFor(result)))
                }
                else -> updateState { it.copy(isCreating = false) }
            }
        }
    }

    /**
     * Cancelling sets no busy flag, and a failure leaves orders unchanged.
     */
    private fun onCancelOrder(orderNo: String) {
        launch {
            when (val result = repository.cancelOrder(orderNo)) {
                is ApiResult.Success -> {
                    // Every entry with a matching orderNo is removed, and an orderNo that is not
                    // in the list leaves it unchanged.
                    updateState {
                        it.copy(
                            orders = it.orders.filterNot { order -> order.orderNo == orderNo },
                        )
                    }
                    sendEffect(WithdrawEffect.CancelSuccess)
                }
                is ApiResult.Error -> sendEffect(WithdrawEffect.ShowError(result.message))
                is ApiResult.NetworkError -> sendEffect(WithdrawEffect.ShowError(messageFor(result)))
                else -> Unit
            }
        }
    }

    /**
     * Returns the weight, or null after sending exactly one error. The checks run in order: blank
     * input, then input that fails to parse (any exception counts), then the range.
     */
    private fun parseAndValidateWeight(input: String): Weight? {
        if (input.isBlank()) {
            sendEffect(WithdrawEffect.ShowError("请输入提货克重"))
            return null
        }

        val parsed = runCatching { Weight.ofGramsRoundDown(input) }.getOrNull()
        if (parsed == null) {
            sendEffect(WithdrawEffect.ShowError("请输入有效的克重（如：10.50）"))
            return null
        }

        return when {
            // Both bounds on Weight.value are inclusive: 100 and 1_000_000 pass, while 99 or
            // 1_000_001 get the range message.
            parsed.centigram < 100L -> {
                sendEffect(WithdrawEffect.ShowError("提货重量须在 1g~10000g 之间"))
                null
            }
            parsed.centigram > 1_000_000L -> {
                sendEffect(WithdrawEffect.ShowError("提货重量须在 1g~10000g 之间"))
                null
            }
            else -> parsed
        }
    }

    /**
     * The when covers every NetworkErrorType with no else, so adding a new type forces a new
     * message here.
     */
    private fun messageFor(error: ApiResult.NetworkError): String {
        return when (error.type) {
            NetworkErrorType.TIMEOUT -> "网络连接超时，请稍后重试"
            NetworkErrorType.NO_CONNECTION -> "网络不可用，请检查网络连接后重试"
            NetworkErrorType.SERVER_ERROR -> "服务器繁忙，请稍后重试"
            NetworkErrorType.UNKNOWN -> "操作失败，请稍后重试"
        }
    }
}
