/*
 * Loads the alert list from the repository into MVI state, keeping separate loading and refreshing
 * flags. Every event goes through one private load, which sets a flag, calls the repository on the
 * io dispatcher, and then stores either the list or an error through fail.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.AutoTradeRepository

/**
 * 智能盯盘预警页 ViewModel，通过 Domain AutoTradeRepository 获取预警列表。
 */
class MessageGoldAlertViewModel(
    private val repository: AutoTradeRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<MessageGoldAlertState, MessageGoldAlertEvent, MessageGoldAlertEffect>(
    initialState = MessageGoldAlertState(),
    dispatchers = dispatchers
) {
    override fun handleEvent(event: MessageGoldAlertEvent) {
        when (event) {
            MessageGoldAlertEvent.Load -> {
                // Load fetches only on first entry. It is skipped once alerts exist or a load is
                // running, so repeated Load events do not fetch again.
                if (!currentState.loading && currentState.alerts.isEmpty()) load(false)
            }
            MessageGoldAlertEvent.Refresh -> load(true)
            MessageGoldAlertEvent.Retry -> load(false)
        }
    }

    private fun load(refreshing: Boolean) {
        // If either flag is set, the call returns at once. A Refresh sent during the first load is
        // dropped, not queued.
        if (currentState.loading || currentState.refreshing) return
        launch(dispatchers.io) {
            updateState {
                if (refreshing) it.copy(refreshing = true, error = null)
                else it.copy(loading = true, error = null)
            }
            when (val result = repository.getAlerts()) {
                is ApiResult.Success -> updateState {
                    it.copy(
                        alerts = result.data,
                        loading = false,
                        refreshing = false,
                        error = null
                    )
                }
                is ApiResult.Error -> fail(result.message)
                is ApiResult.NetworkError -> fail("网络异常，请稍后重试")
                else -> fail("网络异常，请稍后重试")
            }
        }
    }

    /**
     * Clears both flags. The message is kept only when no alerts are held, so a failed refresh
     * leaves the old list on screen with no error.
     */
    private fun fail(message: String) {
        updateState {
            it.copy(
                loading = false,
                refreshing = false,
                error = if (it.alerts.isNotEmpty()) null else message
            )
        }
    }
}
