/*
 * One-shot effects of the GroupBuying order list: a toast message.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiEffect

sealed interface GroupBuyingOrderListEffect : UiEffect {
    data class ShowToast(val message: String) : GroupBuyingOrderListEffect
}
