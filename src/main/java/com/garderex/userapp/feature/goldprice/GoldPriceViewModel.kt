/*
 * Turns screen lifecycle events, metal picks and refresh requests into repository calls and
 * GoldPriceState updates. handleEvent routes each event. observeMetal keeps at most one live
 * collection in observeJob, and each emitted price passes through reduceWithPrice, which sets the
 * metal, price, stale flag and label together. A refresh never writes state itself; it only sends
 * a ShowError effect on failure, and state changes come only from the observed stream or from
 * currentPrice. The subscription is cancelled on ScreenLeft and in onCleared.
 */
package com.garderex.userapp.feature.goldprice

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.core.util.relativeTimeLabel
import com.garderex.userapp.domain.model.GoldPrice
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.repository.GoldPriceRepository
import kotlinx.coroutines.Job

/**
 * MVI store driving the gold price screen.
 *
 * While the screen is open (between [GoldPriceEvent.ScreenEntered] and
 * [GoldPriceEvent.ScreenLeft]) the ViewModel collects the live price stream
 * of the selected metal and reduces each emitted [GoldPrice] into
 * [GoldPriceState], mirroring its `isStale` flag.
 *
 * No HTTP happens here: every event delegates to [GoldPriceRepository]. The
 * repository is injected so the screen can be driven by a fake in tests.
 *
 * "Last updated" timestamps are rendered as a RELATIVE label via
 * [relativeTimeLabel], computed from the price's [GoldPrice.serverTimestampMs]
 * against an injectable clock [now].
 *
 * Failed refreshes surface a single transient [GoldPriceEffect.ShowError].
 */
class GoldPriceViewModel(
    private val repository: GoldPriceRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val now: () -> Long = ::currentTimeMillis,
) : MviViewModel<GoldPriceState, GoldPriceEvent, GoldPriceEffect>(
    initialState = GoldPriceState(),
    dispatchers = dispatchers,
) {

    /** The running live-price subscription of the selected metal. */
    private var observeJob: Job? = null

    /**
     * The when is exhaustive over the sealed interface, so adding a new event type fails to
     * compile until it is routed here.
     */
    override fun handleEvent(event: GoldPriceEvent) {
        when (event) {
            GoldPriceEvent.ScreenEntered -> onScreenEntered()
            is GoldPriceEvent.SelectMetal -> onSelectMetal(event.metal)
            GoldPriceEvent.Refresh -> onRefresh()
            GoldPriceEvent.ScreenLeft -> onScreenLeft()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels any collection still running when the ViewModel is destroyed without a
        // ScreenLeft event.
        observeJob?.cancel()
        observeJob = null
    }

    /** Start observing the selected metal's live stream and kick a refresh. */
    private fun onScreenEntered() {
        // The subscription is started before the refresh is launched. The refresh result is
        // ignored on entry, so opening the screen never shows an error.
        observeMetal(currentState.selectedMetal)
        launch { repository.refresh() }
    }

    /** Switch to another metal: show its current price and observe its stream. */
    private fun onSelectMetal(metal: MetalType) {
        // Selecting the metal already shown does nothing, so its running subscription is kept
        // rather than restarted.
        if (metal == currentState.selectedMetal) return
        // Shows the repository's current price at once. If that is null, isStale becomes false and
        // lastUpdateLabel becomes null until the stream emits.
        updateState { reduceWithPrice(metal, repository.currentPrice(metal)) }
        observeMetal(metal)
    }

    /** Manual refresh; a failure surfaces a single error message. */
    private fun onRefresh() {
        launch {
            // The else branch covers any other ApiResult subtype and shows GENERIC_ERROR.
            when (val result = repository.refresh()) {
                is ApiResult.Success -> Unit
                is ApiResult.Error -> sendEffect(GoldPriceEffect.ShowError(result.message))
                is ApiResult.NetworkError -> sendEffect(GoldPriceEffect.ShowError(messageFor(result)))
                else -> sendEffect(GoldPriceEffect.ShowError(GENERIC_ERROR))
            }
        }
    }

    /** Screen left composition — drop the live subscription. */
    private fun onScreenLeft() {
        // selectedMetal stays in state, so a later ScreenEntered resubscribes to the same metal.
        observeJob?.cancel()
        observeJob = null
    }

    /** Replace the current subscription with one on [metal]'s live stream. */
    private fun observeMetal(metal: MetalType) {
        // The old job is cancelled first, so a previous metal's emissions cannot overwrite the
        // newly selected one.
        observeJob?.cancel()
        observeJob = launch {
            repository.observePrice(metal).collect { price ->
                updateState { reduceWithPrice(metal, price) }
            }
        }
    }

    /**
     * The label is computed with now() only at reduce time, so it is refreshed only when a price
     * arrives or the metal changes.
     */
    internal fun GoldPriceState.reduceWithPrice(metal: MetalType, price: GoldPrice?): GoldPriceState =
        copy(
            selectedMetal = metal,
            price = price,
            isStale = price?.isStale ?: false,
            lastUpdateLabel = price?.let { relativeTimeLabel(it.serverTimestampMs, now()) },
        )

    /** A brief, user-visible Chinese message for a connectivity failure. */
    private fun messageFor(error: ApiResult.NetworkError): String = when (error.type) {
        // The when is exhaustive over NetworkErrorType. The UNKNOWN text is the same as
        // GENERIC_ERROR.
        NetworkErrorType.TIMEOUT -> "网络连接超时，请稍后重试"
        NetworkErrorType.NO_CONNECTION -> "网络不可用，请检查网络连接后重试"
        NetworkErrorType.SERVER_ERROR -> "服务器繁忙，请稍后重试"
        NetworkErrorType.UNKNOWN -> "刷新失败，请稍后重试"
    }

    companion object {
        /** Fallback message for a failed refresh that is neither an Error nor a NetworkError. */
        const val GENERIC_ERROR = "刷新失败，请稍后重试"
    }
}
