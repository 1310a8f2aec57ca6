/*
 * Loads paged orders from the repository into state and lets the user check a pending order's
 * payment status. Refresh and More go through load and are ignored while a query runs. A reset
 * bumps a generation counter so that replies from older requests are dropped. A successful query
 * triggers a full reload so the list shows the new status.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.InstantGoldOrdersRepository
import kotlinx.coroutines.Job

class InstantGoldOrdersViewModel(
    private val repository: InstantGoldOrdersRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<InstantGoldOrdersState, InstantGoldOrdersEvent, InstantGoldOrdersEffect>(
    InstantGoldOrdersState(),
    dispatchers,
) {
    /**
     * Each reset increments this value, and a request applies its result only if the value is
     * unchanged since it started.
     */
    private var generation = 0L
    private var loadJob: Job? = null

    init {
        load(reset = true)
    }

    override fun handleEvent(event: InstantGoldOrdersEvent) {
        when (event) {
            InstantGoldOrdersEvent.Refresh -> {
                if (currentState.querying == null) {
                    load(reset = true)
                }
            }

            InstantGoldOrdersEvent.More -> {
                if (currentState.querying == null) {
                    load(reset = false)
                }
            }

            is InstantGoldOrdersEvent.Query -> query(event.id)
        }
    }

    private fun load(reset: Boolean) {
        val current = currentState
        // An append is skipped while any load runs or when no pages remain, but a reset always
        // proceeds and cancels the running load.
        if (!reset && (current.loading || !current.more)) return

        // Pages count from 1, so a reset asks for page 1 and More after page 2 asks for page 3.
        val page = if (reset) 1 else current.page + 1
        if (reset) {
            // A new generation makes results of older requests be ignored.
            generation++
            loadJob?.cancel()
        }
        val requestGeneration = generation
        updateState { copy(loading = true, error = null) }
        loadJob = launch(dispatchers.io) {
            when (val result = repository.orders(page)) {
                is ApiResult.Success -> {
                    // A stale reply, such as a More started before a Refresh, is dropped so it
                    // cannot append to the new list.
                    if (requestGeneration != generation) return@launch
                    updateState {
                        val merged = if (reset) {
                            result.data.items
                        } else {
                            items + result.data.items
                        }.distinctBy { it.id }
                        copy(
                            items = merged,
                            page = page,
                            more = result.data.hasMore,
                            loading = false,
                            error = null,
                        )
                    }
                }

                else -> {
                    // retryRefresh records whether the failed load was a reset or an append.
                    if (requestGeneration == generation) {
                        updateState {
                            copy(
                                loading = false,
                                error = "买料订单加载失败，请重试",
                                retryRefresh = reset,
                            )
                        }
                    }
                }
            }
        }
    }

    private fun query(id: Long) {
        val current = currentState
        // Only one query runs at a time, and none runs while a load could replace the items.
        if (current.querying != null || current.loading) return
        // Only a status-0 order with a non-blank order number and pay type can be queried; any
        // other id does nothing.
        val order = current.items.firstOrNull { order ->
            order.id == id && order.status == 0 && order.orderNo.isNotBlank() && order.payType.isNotBlank()
        } ?: return
        updateState { copy(querying = id, notice = null) }
        launch(dispatchers.io) {
            when (val result = repository.queryStatus(order)) {
                is ApiResult.Success -> {
                    updateState {
                        copy(
                            querying = null,
                            notice = if (result.data == true) "订单支付成功，正在刷新" else "订单未支付，请核对刷新后的订单状态",
                        )
                    }
                    // The list reloads from page 1 whether or not the order was paid.
                    load(reset = true)
                }

                else -> {
                    // On failure the list stays unchanged, and clearing querying lets the user
                    // query again.
                    updateState {
                        copy(
                            querying = null,
                            notice = "查询未确认，请重试查询订单状态",
                        )
                    }
                }
            }
        }
    }
}
