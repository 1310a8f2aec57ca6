/*
 * Events the custom-factory screen can send: load, refresh, open orders or a product, and select a
 * category whose id may be null.
 */
package com.garderex.userapp.feature.customfactory

import com.garderex.userapp.core.mvi.UiEvent

sealed interface CustomFactoryEvent : UiEvent {
    data object Load : CustomFactoryEvent
    data object Refresh : CustomFactoryEvent
    data object OpenOrders : CustomFactoryEvent
    data class SelectCategory(val categoryId: Long?) : CustomFactoryEvent
    data class OpenProduct(val productId: Long) : CustomFactoryEvent
}
