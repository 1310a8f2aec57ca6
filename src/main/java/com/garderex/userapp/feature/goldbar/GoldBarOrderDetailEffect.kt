/*
 * One-shot effects for the order-detail screen: either show a toast message or navigate to payment
 * for a given order number.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.mvi.UiEffect

sealed interface GoldBarOrderDetailEffect : UiEffect {
    data class ShowToast(val message: String) : GoldBarOrderDetailEffect
    data class NavigatePay(val orderNo: String) : GoldBarOrderDetailEffect
}
