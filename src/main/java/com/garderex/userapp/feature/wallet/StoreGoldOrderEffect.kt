/*
 * One-time events from the store-gold order screen: show a toast, or open the report for one
 * deposit order.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.domain.model.PostalDepositOrder

sealed interface StoreGoldOrderEffect : UiEffect {
    data class ShowToast(val message: String) : StoreGoldOrderEffect
    data class NavigateToReport(val order: PostalDepositOrder) : StoreGoldOrderEffect
}
