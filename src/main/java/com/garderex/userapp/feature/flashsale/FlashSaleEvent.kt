/*
 * User actions the flash-sale screen sends to its handler: loading, tab switches, refresh and
 * paging, opening a product, showing or hiding rules, and opening orders.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.mvi.UiEvent

sealed interface FlashSaleEvent : UiEvent {
    data object Load : FlashSaleEvent
    data class SelectTab(val index: Int) : FlashSaleEvent
    data object Refresh : FlashSaleEvent
    data object LoadMore : FlashSaleEvent
    data class OpenDetail(val productId: Long) : FlashSaleEvent
    data object ShowRules : FlashSaleEvent
    data object HideRules : FlashSaleEvent
    data object NavigateToOrders : FlashSaleEvent
}
