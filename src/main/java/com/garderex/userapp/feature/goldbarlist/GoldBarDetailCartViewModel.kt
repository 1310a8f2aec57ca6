/*
 * Loads per-metal delivery minimum weights from the quote repository and checks cart additions
 * against them. A Load event clears the state back to loading, then starts one fetch, whose
 * outcome lands in state as either the weight map or an error message. cartRestriction reads the
 * current state synchronously, so its answer depends on whether a load has finished.
 */
package com.garderex.userapp.feature.goldbarlist

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.goldBarCartRestriction
import com.garderex.userapp.domain.repository.GoldQuoteRepository
import kotlinx.coroutines.Job

class GoldBarDetailCartViewModel(
    private val repository: GoldQuoteRepository?,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<GoldBarDetailCartState, GoldBarDetailCartEvent, GoldBarDetailCartEffect>(
    initialState = GoldBarDetailCartState(),
    dispatchers = dispatchers,
) {
    private var configJob: Job? = null

    override fun handleEvent(event: GoldBarDetailCartEvent) {
        when (event) {
            GoldBarDetailCartEvent.Load -> loadDeliveryConfig()
        }
    }

    fun cartRestriction(metalType: Int, unitWeight: Double, quantity: Int = 1): String? {
        // A load error takes precedence and is returned as the restriction text itself, until a
        // later Load succeeds.
        currentState.error?.let { return it }
        return goldBarCartRestriction(metalType, unitWeight, currentState.minimumWeights, quantity)
    }

    private fun loadDeliveryConfig() {
        // A fetch that is still running is not restarted, so repeated Load events collapse into
        // one request.
        if (configJob?.isActive == true) return
        updateState { copy(error = null, minimumWeights = null) }
        configJob = launch {
            // A missing repository is treated like a failed load
            val result = repository?.getDeliveryMinimumWeights()
            if (result is ApiResult.Success) {
                updateState { copy(minimumWeights = result.data) }
            } else {
                updateState { copy(error = "履约克重配置加载失败，请重试") }
            }
        }
    }
}
