/*
 * Sealed UiEffect outputs of the group-buy detail screen, so a `when` over them stays exhaustive.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiEffect

sealed interface GroupBuyDetailEffect : UiEffect {
    data class ShowError(val message: String) : GroupBuyDetailEffect
    /**
     * Hands the deposit step its activity, order id, quantity and chosen spec value.
     */
    data class NavigateDeposit(
        val activityId: Long,
        val pinkOrderId: String,
        val purchaseQuantity: Int,
        val attrValueId: String,
    ) : GroupBuyDetailEffect
}
