/*
 * Effects for the BeiMall feature: a toast message, or navigation to a product's detail by id,
 * coupons, orders or deduction records.
 */
package com.garderex.userapp.feature.beimall

import com.garderex.userapp.core.mvi.UiEffect

sealed interface BeiMallEffect : UiEffect {
    data class ShowToast(val message: String) : BeiMallEffect
    data class NavigateDetail(val productId: Long) : BeiMallEffect
    data object NavigateCoupons : BeiMallEffect
    data object NavigateOrders : BeiMallEffect
    data object NavigateDeductionRecords : BeiMallEffect
}
