/*
 * Drives the cart screen by turning CartEvent inputs into repository calls and folding the results
 * into CartState, with one-shot CartEffect values for errors and checkout navigation. Cart
 * contents reach the state only through the observed repository stream, which renderItems maps
 * into items and a total. Writes and syncs only toggle the loading flags and report failures
 * through finishWrite. Observation starts once, on LoadCart or the first sync, and the observing
 * flag guards it. Checkout skips the cart stream and asks the order repository for a pre-order,
 * then emits navigation on success.
 */
package com.garderex.userapp.feature.cart

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.dto.PreOrderDetailDto
import com.garderex.userapp.domain.model.CartItem
import com.garderex.userapp.domain.model.cartQuantityLimit
import com.garderex.userapp.domain.model.checkoutTotal
import com.garderex.userapp.domain.model.clampQuantity
import com.garderex.userapp.domain.model.clampQuantityToStock
import com.garderex.userapp.domain.repository.CartRepository
import com.garderex.userapp.domain.repository.OrderRepository

class CartViewModel(
    private val cartRepository: CartRepository,
    private val orderRepository: OrderRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<CartState, CartEvent, CartEffect>(CartState(), dispatchers) {

    /**
     * Set on the first startObserving call and never cleared, so repeated LoadCart, Sync or
     * Refresh events never stack extra collectors on the cart stream.
     */
    private var observing: Boolean = false

    override fun handleEvent(event: CartEvent) {
        when (event) {
            CartEvent.LoadCart -> onLoad()
            is CartEvent.AddItem -> addItem(event.productId, event.quantity)
            is CartEvent.RemoveItem -> removeItem(event.sku)
            is CartEvent.UpdateQuantity -> updateQuantity(event.sku, event.quantity)
            CartEvent.Sync -> sync()
            CartEvent.Refresh -> sync(refreshing = true)
            is CartEvent.Checkout -> checkout(event.cartIds)
        }
    }

    private fun onLoad() {
        startObserving()
        sync()
    }

    private fun startObserving() {
        if (observing) return
        observing = true
        launch {
            cartRepository.observeCart().collect { items -> renderItems(items) }
        }
    }

    internal fun renderItems(items: List<CartItem>) {
        // The total is recomputed from the same list on every emission, so items and total always
        // describe the same snapshot.
        updateState { it.copy(items = items, total = checkoutTotal(items)) }
    }

    private fun addItem(productId: Long, quantity: Int) {
        updateState { it.copy(isLoading = true, errorMessage = null) }
        launch {
            // The quantity passes through clampQuantity before reaching the repository, so the
            // event's raw value is not sent as given.
            val clamped = clampQuantity(quantity)
            finishWrite(cartRepository.addItem(productId, clamped))
        }
    }

    private fun removeItem(sku: String) {
        updateState { it.copy(isLoading = true, errorMessage = null) }
        launch {
            finishWrite(cartRepository.removeItem(sku))
        }
    }

    private fun updateQuantity(sku: String, quantity: Int) {
        // Only SKUs already rendered into state can be updated. An unknown SKU is dropped with no
        // loading flag and no error.
        val item = currentState.items.firstOrNull { it.sku == sku } ?: return
        // A sold-out or zero-stock SKU is left unchanged.
        if (!item.available || cartQuantityLimit(item.stock) == 0) return
        // The stock used for clamping is the value from the last rendered snapshot, not a fresh
        // server read.
        val clamped = clampQuantityToStock(quantity, item.stock)
        updateState { it.copy(isLoading = true, errorMessage = null) }
        launch {
            finishWrite(cartRepository.updateQuantity(sku, clamped))
        }
    }

    private fun sync(refreshing: Boolean = false) {
        // Sync also starts observing, so a Sync or Refresh that arrives before LoadCart still gets
        // its results into the state.
        startObserving()
        updateState {
            // A refresh sets isRefreshing instead of isLoading, which keeps the two indicators
            // distinct. finishWrite clears both flags on every outcome.
            if (refreshing) it.copy(isRefreshing = true, errorMessage = null)
            else it.copy(isLoading = true, errorMessage = null)
        }
        launch {
            finishWrite(cartRepository.sync())
        }
    }

    /**
     * The returned list is not applied here. Item changes arrive through the observed stream, and
     * this method only settles the flags and the error. Any ApiResult case other than the three
     * matched falls back to GENERIC_ERROR.
     */
    private fun finishWrite(result: ApiResult<List<CartItem>>) {
        when (result) {
            is ApiResult.Success -> updateState {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = null,
                    hasError = false,
                )
            }
            is ApiResult.Error -> onFailure(result.message)
            is ApiResult.NetworkError -> onFailure(messageFor(result))
            else -> onFailure(GENERIC_ERROR)
        }
    }

    private fun onFailure(message: String) {
        updateState {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                hasError = true,
                errorMessage = message,
            )
        }
        // The message is kept in state for persistent display and also sent as a one-shot effect.
        sendEffect(CartEffect.ShowError(message))
    }

    private fun checkout(cartIds: List<Long>) {
        // An empty selection fails at once, with no loading state and no network call.
        if (cartIds.isEmpty()) {
            sendEffect(CartEffect.ShowError(EMPTY_CART_ERROR))
            return
        }
        updateState { it.copy(isLoading = true) }
        launch {
            val details = cartIds.map { PreOrderDetailDto(shoppingCartId = it) }
            val result = orderRepository.createPreOrder("shoppingCart", details)
            // Loading is cleared before branching, so every outcome ends the spinner.
            updateState { it.copy(isLoading = false) }
            when (result) {
                is ApiResult.Success -> sendEffect(CartEffect.NavigateToCheckout(result.data))
                is ApiResult.Error -> sendEffect(CartEffect.ShowError(result.message))
                is ApiResult.NetworkError -> sendEffect(CartEffect.ShowError(messageFor(result)))
                else -> sendEffect(CartEffect.ShowError(GENERIC_ERROR))
            }
        }
    }

    /**
     * Maps each network failure kind to a fixed user-facing string. UNKNOWN shares the generic
     * message.
     */
    private fun messageFor(error: ApiResult.NetworkError): String = when (error.type) {
        NetworkErrorType.NO_CONNECTION -> "网络不可用，正在展示本地购物车"
        NetworkErrorType.TIMEOUT -> "网络连接超时，购物车未同步"
        NetworkErrorType.SERVER_ERROR -> "服务器繁忙，购物车未同步"
        NetworkErrorType.UNKNOWN -> GENERIC_ERROR
    }

    companion object {
        const val GENERIC_ERROR = "购物车操作失败，请稍后重试"
        const val EMPTY_CART_ERROR = "购物车没有可结算的商品"
    }
}
