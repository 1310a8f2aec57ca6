/*
 * Defines the user actions the after-sale screens send as UiEvents: switching tabs, loading and
 * paging lists, and filling in and submitting an application for an order.
 */
package com.garderex.userapp.feature.aftersale

import com.garderex.userapp.core.mvi.UiEvent

sealed interface AfterSaleEvent : UiEvent {
    /**
     * mallType is optional and defaults to null.
     */
    data class SwitchTab(val index: Int, val mallType: Int? = null) : AfterSaleEvent

    data object Refresh : AfterSaleEvent
    data object LoadMore : AfterSaleEvent
    data class LoadApply(val orderNo: String) : AfterSaleEvent
    data class SelectReason(val index: Int) : AfterSaleEvent
    data class UpdateCustomReason(val text: String) : AfterSaleEvent
    data class UpdateExplain(val text: String) : AfterSaleEvent
    data class UpdateExpressNo(val text: String) : AfterSaleEvent
    data object Submit : AfterSaleEvent

    data class LoadList(val mallType: Int = 0) : AfterSaleEvent
}
