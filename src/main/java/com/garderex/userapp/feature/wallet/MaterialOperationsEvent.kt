/*
 * Defines the closed set of UI events for selling, reserving (exchange and pickup) and
 * transferring material. Because the interface is sealed, a `when` over it can cover every case
 * without an `else` branch.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEvent

sealed interface MaterialOperationsEvent : UiEvent {
    data object Refresh : MaterialOperationsEvent
    data object LoadSellPage : MaterialOperationsEvent
    data object RefreshSellAgreement : MaterialOperationsEvent
    /**
     * The metal is an Int code and the weight a Double; no unit or range is checked here.
     */
    data class RequestSell(val metalType: Int, val weight: Double) : MaterialOperationsEvent
    data class ConfirmSellPassword(val password: String) : MaterialOperationsEvent
    data object DismissSellPassword : MaterialOperationsEvent
    data object LoadExchangePage : MaterialOperationsEvent
    data object RefreshInventory : MaterialOperationsEvent
    data object RefreshPickupAgreement : MaterialOperationsEvent
    /**
     * `bars` maps Long keys to Int values, so a repeated key keeps only one value.
     */
    data class Reserve(
        val metalType: Int,
        val weight: Double,
        val remark: String,
        val bars: Map<Long, Int>,
    ) : MaterialOperationsEvent
    data class RequestTransfer(
        val metalType: Int,
        val weight: Double,
        val phone: String,
        val name: String,
    ) : MaterialOperationsEvent
    data class ConfirmTransferPassword(val password: String) : MaterialOperationsEvent
    data object DismissTransferPassword : MaterialOperationsEvent
    /**
     * The date is passed as a String, and its format is not checked here.
     */
    data class ConfirmReservation(val date: String) : MaterialOperationsEvent
    data object DismissReservationDatePicker : MaterialOperationsEvent
}
