/*
 * Lists the actions a flash-sale order screen can raise: loading, refreshing and paging the list,
 * filtering by a status code, opening or closing an order's detail, and finishing or paying an
 * order.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.FlashSaleOrder

sealed interface FlashSaleOrderEvent : UiEvent {
    data object Load : FlashSaleOrderEvent
    data object Refresh : FlashSaleOrderEvent
    data object LoadMore : FlashSaleOrderEvent
    data class Filter(val status: Int) : FlashSaleOrderEvent
    data class OpenDetail(val order: FlashSaleOrder) : FlashSaleOrderEvent
    data object CloseDetail : FlashSaleOrderEvent
    data class FinishOrder(val id: Long) : FlashSaleOrderEvent
    data class PayOrder(val order: FlashSaleOrder) : FlashSaleOrderEvent
}
