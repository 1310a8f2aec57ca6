/*
 * One-off effects of the gold bar list: open a product detail, open checkout by order number,
 * require login, or show a toast.
 */
package com.garderex.userapp.feature.goldbarlist

import com.garderex.userapp.core.mvi.UiEffect

sealed interface GoldBarListEffect : UiEffect {
    data class NavigateToDetail(val productId: Long) : GoldBarListEffect
    data class NavigateToCheckout(val orderNo: String) : GoldBarListEffect
    data object RequireLogin : GoldBarListEffect
    data class ShowToast(val message: String) : GoldBarListEffect
}
