/*
 * One-time events the store-gold screen emits for the UI to carry out: a toast, copying text, or
 * navigating to mail orders or stock records.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEffect

sealed interface StoreGoldEffect : UiEffect {
    data class ShowToast(
        val message: String,
    ) : StoreGoldEffect

    data class NavigateToMailOrders(
        val status: Int? = null,
    ) : StoreGoldEffect

    data class CopyAddress(
        val text: String,
    ) : StoreGoldEffect

    data object NavigateToStockRecords : StoreGoldEffect
}
