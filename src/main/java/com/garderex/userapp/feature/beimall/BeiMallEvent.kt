/*
 * Inputs to the BeiMall feature: load, refresh and load-more requests for products and for orders,
 * category and order-status selection, opening a product, sign-in, opening orders or deduction
 * records, opening or closing rules, and dismissing or confirming an exchange. As data types,
 * events with equal fields compare equal.
 */
package com.garderex.userapp.feature.beimall

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.OrderStatus

sealed interface BeiMallEvent : UiEvent {
    data object Load : BeiMallEvent
    data object Refresh : BeiMallEvent
    data class SelectCategory(val categoryId: Long) : BeiMallEvent
    data object LoadMore : BeiMallEvent
    data class OpenProduct(val productId: Long) : BeiMallEvent
    data object LoadOrders : BeiMallEvent
    data object RefreshOrders : BeiMallEvent
    data object LoadMoreOrders : BeiMallEvent
    data class SelectOrderStatus(val status: OrderStatus) : BeiMallEvent
    data object SignIn : BeiMallEvent
    data object OpenOrders : BeiMallEvent
    data object OpenDeductionRecords : BeiMallEvent
    data object OpenRules : BeiMallEvent
    data object CloseRules : BeiMallEvent
    data object DismissExchange : BeiMallEvent
    data object ConfirmExchange : BeiMallEvent
}
