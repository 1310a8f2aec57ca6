/*
 * Runs a product exchange through an endpoint chosen by category and turns the result into state
 * updates and one-off effects for the screen.
 */
package com.garderex.userapp.feature.beimall

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.BeiMallProduct

internal suspend fun BeiMallViewModel.exchangeProduct(categoryId: Long?, product: BeiMallProduct) {
    // A null categoryId takes the else branch, the ordinary coupon exchange.
    val result =
        when (categoryId) {
            // Category 829 goes through the gold-bead exchange endpoint.
            829L ->
                repository.exchangeGoldBeadCouponProduct(product.id)
            else ->
                repository.exchangeCouponProduct(product.id)
        }
    if (result is ApiResult.Success) {
        updateState { copy(pendingExchangeProduct = null, exchanging = false) }
        sendEffect(BeiMallEffect.ShowToast("兑换成功"))
        refreshUserProfile()
        // Exchanges in category 792 lead to the coupon list.
        if (categoryId == 792L) {
            sendEffect(BeiMallEffect.NavigateCoupons)
        }
    } else {
        // Any non-success result lands here, and confirmingProduct stays set, unlike on success.
        updateState { copy(exchanging = false) }
        sendEffect(BeiMallEffect.ShowToast(messageOf(result)))
    }
}
