/*
 * Fetches PLATE shipping options for a reservation and merges them into the checkout state. It
 * picks a default carrier and, for delivery type 1, takes that carrier's freight fee, then
 * notifies the integral controller.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.data.remote.api.CheckoutShippingApi
import com.garderex.userapp.data.remote.api.CheckoutShippingOption
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

private suspend fun PickupCheckoutViewModel.loadShippingOptionsFrom(scope: CoroutineScope, api: CheckoutShippingApi, reservationId: Long) {
    val options: List<CheckoutShippingOption> = try {
        api.options("PLATE", reservationId)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops rather than showing the load-failure
        // message.
        throw error
    } catch (_: Exception) {
        // If the scope was cancelled meanwhile, this throws instead of writing the error state.
        scope.ensureActive()
        updateState { copy(shippingLoading = false, message = "运费加载失败，请重试") }
        return
    }
    scope.ensureActive()
    // Keep the selected carrier if it is still offered, otherwise fall back to the first option.
    val defaultOption = options.firstOrNull { it.expressType == currentState.expressCompany } ?: options.firstOrNull()
    // With an empty list the current carrier is kept, and for delivery type 1 the freight fee
    // becomes zero yuan.
    updateState {
        copy(
            shippingOptions = options,
            shippingLoading = false,
            expressCompany = defaultOption?.expressType ?: expressCompany,
            freightFee = if (deliveryType == 1) Money.ofYuan(defaultOption?.shippingFee ?: "0") else freightFee,
        )
    }
    // This reads the state after the update, so the recalculation sees the new freight fee.
    if (currentState.deliveryType == 1) integralController.contextChanged(true, true)
}
