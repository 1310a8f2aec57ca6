/*
 * User events of the customer-service list: a pull-to-refresh, or a tap on the team with this code.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEvent

sealed interface MessageCustomerEvent : UiEvent {
    data object Refresh : MessageCustomerEvent
    data class SelectTeam(val code: String) : MessageCustomerEvent
}
