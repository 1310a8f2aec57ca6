/*
 * User actions on the withdrawal screen: loading orders, choosing a metal, weight and fulfillment
 * type, and creating, cancelling or retrying.
 */
package com.garderex.userapp.feature.withdraw

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.FulfillmentType
import com.garderex.userapp.domain.model.MetalType

sealed interface WithdrawEvent : UiEvent {
    data object LoadOrders : WithdrawEvent
    data class SelectMetal(val metal: MetalType) : WithdrawEvent
    /**
     * The weight arrives as raw typed text, not as a parsed number.
     */
    data class WeightChanged(val value: String) : WithdrawEvent
    data class SetFulfillmentType(val type: FulfillmentType) : WithdrawEvent
    data object CreateOrder : WithdrawEvent
    data class CancelOrder(val orderNo: String) : WithdrawEvent
    data object Retry : WithdrawEvent
}
