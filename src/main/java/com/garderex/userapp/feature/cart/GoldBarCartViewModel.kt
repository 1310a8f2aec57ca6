/*
 * Drives a gold bar cart screen: events go through handleEvent to load the cart list, change
 * quantities, delete items, or validate a selection before checkout. Screen state lives in
 * GoldBarCartState and is changed only through updateState, while toasts and navigation leave as
 * one-off effects. Quantity changes are applied optimistically and rolled back if the server
 * rejects them, and deletes always reload the list afterwards. Lock price checks the selection
 * against the items already in state and, when a quote client is supplied, its latest tick for the
 * metal, before emitting a route argument.
 */
package com.garderex.userapp.feature.cart

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.GoldQuoteWsClient
import com.garderex.userapp.domain.model.GoldBarCheckoutSelection
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.repository.GoldBarCartRepository
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository

class GoldBarCartViewModel(
    private val repository: GoldBarCartRepository,
    private val orderRepository: GoldBarOrderListRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val quoteClient: GoldQuoteWsClient? = null,
) : MviViewModel<GoldBarCartState, GoldBarCartEvent, GoldBarCartEffect>(
    GoldBarCartState(),
    dispatchers,
) {
    override fun handleEvent(event: GoldBarCartEvent) {
        when (event) {
            GoldBarCartEvent.Load -> load()
            GoldBarCartEvent.Refresh -> load(refreshing = true)
            is GoldBarCartEvent.ChangeQty -> changeQty(event.id, event.delta)
            is GoldBarCartEvent.Delete -> delete(setOf(event.id))
            is GoldBarCartEvent.DeleteBatch -> delete(event.ids)
            is GoldBarCartEvent.LockPrice -> lockPrice(event.ids)
        }
    }

    private fun load(refreshing: Boolean = false) {
        launch {
            updateState {
                // A refresh sets only isRefreshing and a first load only isLoading, so the two
                // indicators stay separate; every result branch below clears both.
                if (refreshing) copy(isRefreshing = true) else copy(isLoading = true)
            }
            when (val result = repository.getList()) {
                is ApiResult.Success -> updateState {
                    copy(
                        items = result.data,
                        isLoading = false,
                        isRefreshing = false,
                    )
                }
                is ApiResult.Error -> {
                    updateState { copy(isLoading = false, isRefreshing = false) }
                    sendEffect(GoldBarCartEffect.ShowToast(result.message))
                }
                is ApiResult.NetworkError -> {
                    updateState { copy(isLoading = false, isRefreshing = false) }
                    sendEffect(GoldBarCartEffect.ShowToast("网络异常，请稍后重试"))
                }
                else -> updateState { copy(isLoading = false, isRefreshing = false) }
            }
        }
    }

    private fun changeQty(id: Long, delta: Int) {
        // Reads the state synchronously; an id that is no longer in the list is ignored.
        val current = currentState.items.firstOrNull { it.id == id } ?: return
        if (current.stock <= 0) return
        // Example: quantity 3, stock 4, delta +2 gives desired 5 and capped 4, so the over-stock
        // toast shows and the item moves to 4; delta -5 from 3 clamps to 1.
        val desired = (current.quantity + delta).coerceAtLeast(1)
        val capped = desired.coerceAtMost(current.stock)
        if (desired > current.stock) {
            sendEffect(GoldBarCartEffect.ShowToast("超出库存"))
        }
        // Already at stock and pressing +1 makes capped equal the current quantity, so only the
        // toast is shown and no request is sent.
        if (capped == current.quantity) return

        // Optimistic update; restored to the previous quantity if the server call fails.
        updateState {
            copy(
                items = items.map { if (it.id == id) it.copy(quantity = capped) else it },
            )
        }

        launch {
            val result = repository.update(id, capped, current.deliveryType)
            if (result !is ApiResult.Success) {
                updateState {
                    // Rolls back to the quantity captured before the change, touching only the
                    // matching id.
                    copy(items = items.map { if (it.id == id) it.copy(quantity = current.quantity) else it })
                }
                sendEffect(GoldBarCartEffect.ShowToast("修改失败"))
            }
        }
    }

    private fun delete(ids: Set<Long>) {
        if (ids.isEmpty()) {
            sendEffect(GoldBarCartEffect.ShowToast("请选择商品"))
            return
        }
        launch {
            // Ids are deleted one at a time; a failure does not stop the remaining ids, and the
            // flag only chooses which toast appears.
            var allSuccess = true
            ids.forEach { id ->
                val result = repository.delete(id)
                if (result !is ApiResult.Success) {
                    allSuccess = false
                }
            }
            if (allSuccess) {
                sendEffect(GoldBarCartEffect.ShowToast("已删除"))
            } else {
                sendEffect(GoldBarCartEffect.ShowToast("删除失败"))
            }
            // Reloads whether or not every delete succeeded, so a partial success still shows the
            // list the server returns.
            load()
        }
    }

    private fun lockPrice(ids: Set<Long>) {
        if (ids.isEmpty()) {
            sendEffect(GoldBarCartEffect.ShowToast("请选择商品"))
            return
        }
        if (ids.size > GOLD_SETTLE_MAX) {
            sendEffect(GoldBarCartEffect.ShowToast("金条结算最多选择9件商品"))
            return
        }
        // Selected ids missing from the current items make the sizes differ and block checkout.
        val selectedItems = currentState.items.filter { it.id in ids }
        if (selectedItems.size != ids.size) {
            sendEffect(GoldBarCartEffect.ShowToast("商品已失效，请刷新"))
            return
        }
        val insufficient = selectedItems.firstOrNull {
            // The first item with no stock, or with a quantity above its stock, blocks checkout
            // and is named in the toast.
            it.stock <= 0 || it.quantity > it.stock
        }
        if (insufficient != null) {
            sendEffect(
                GoldBarCartEffect.ShowToast(
                    "【${insufficient.productName}】库存不足，请调整数量",
                ),
            )
            return
        }
        // All selected items must share one metalType code.
        val metalTypes = selectedItems.map { it.metalType }.distinct()
        if (metalTypes.size != 1) {
            sendEffect(GoldBarCartEffect.ShowToast("购物车下单仅支持同一贵金属类型"))
            return
        }
        val metalType = selectedItems.first().metalType.toMetalTypeOrNull()
        // Without a quote client the price check is skipped and checkout proceeds.
        quoteClient?.let { client ->
            val tick = metalType?.let { client.latestTicks.value[it] }
            // The tick must exist, be v2 and be usable; the message prefers an unknown metal code,
            // then a missing tick, then the tick's non-blank unavailableReason.
            if (tick == null || !tick.isV2 || !tick.isUsable()) {
                val message = when {
                    metalType == null -> "商品金属类型异常"
                    tick == null -> "行情更新中"
                    else -> tick.unavailableReason?.takeIf { it.isNotBlank() } ?: "行情更新中"
                }
                sendEffect(GoldBarCartEffect.ShowToast(message))
                return
            }
        }
        val selection = GoldBarCheckoutSelection(
            cartIds = selectedItems.map { it.id },
        )
        // Only the cart item ids are carried forward, encoded as a route argument.
        sendEffect(GoldBarCartEffect.LockPriceSuccess(selection.toRouteArgument()))
    }

    companion object {
        /**
         * Upper limit on the number of distinct cart items in one checkout, compared with the
         * count of selected ids.
         */
        const val GOLD_SETTLE_MAX = 9
    }
}

/**
 * Maps metal codes 1, 2 and 3 to MetalType; any other code gives null, which lockPrice reports as
 * an invalid metal type.
 */
private fun Int.toMetalTypeOrNull(): MetalType? = when (this) {
    1 -> MetalType.GOLD
    2 -> MetalType.PLATINUM
    3 -> MetalType.SILVER
    else -> null
}
