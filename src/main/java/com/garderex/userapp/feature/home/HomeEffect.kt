/*
 * One-shot home screen effects: show an error, open a product or gold bar detail by id, or require
 * login.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.core.mvi.UiEffect

sealed interface HomeEffect : UiEffect {
    data class ShowError(val message: String) : HomeEffect
    data class NavigateToProductDetail(val productId: Long) : HomeEffect
    data class NavigateToGoldBarDetail(val productId: Long) : HomeEffect
    data object RequireLogin : HomeEffect
}
