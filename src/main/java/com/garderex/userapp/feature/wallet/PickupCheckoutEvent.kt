/*
 * Defines the closed set of events the pickup checkout feature accepts: list tabs and paging,
 * opening a checkout for a reservation, picking address, delivery, express, payment and integral
 * deduction, fee, password and agreement dialogs, receiver text input, payment outcomes,
 * submission and cancellation. Actions without parameters are data objects, and the rest carry
 * ids, selections or entered text as data class fields.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.feature.order.IntegralDeductionAction

/**
 * Because the interface is sealed, a when over an event can be exhaustive without an else branch.
 * Adding a subtype then forces every such when to handle it.
 */
sealed interface PickupCheckoutEvent : UiEvent {
    data object Load : PickupCheckoutEvent
    data object Refresh : PickupCheckoutEvent
    data class SelectListTab(val tab: PickupListTab) : PickupCheckoutEvent
    data object LoadMoreReservations : PickupCheckoutEvent
    data object LoadMoreOrders : PickupCheckoutEvent
    /**
     * The source defaults to RESERVATION, so a caller passing only reservationId opens a
     * reservation-sourced checkout.
     */
    data class OpenCheckout(
        val reservationId: Long,
        val source: PickupCheckoutSource = PickupCheckoutSource.RESERVATION
    ) : PickupCheckoutEvent
    data class SelectAddress(val addressId: Long) : PickupCheckoutEvent
    data class OpenPickupInfo(val orderId: Long) : PickupCheckoutEvent
    data object ClosePickupInfo : PickupCheckoutEvent
    data class SelectDelivery(val type: Int) : PickupCheckoutEvent
    data class SelectExpress(val type: Int) : PickupCheckoutEvent
    data class SelectPayment(val method: PaymentMethodCode) : PickupCheckoutEvent
    data object DismissFeeConfirmation : PickupCheckoutEvent
    data object ConfirmLegacyFee : PickupCheckoutEvent
    data class PayPasswordSubmitted(val password: String) : PickupCheckoutEvent
    data object DismissPayPassword : PickupCheckoutEvent
    data object ToggleAgreement : PickupCheckoutEvent
    data object OpenAgreement : PickupCheckoutEvent
    data object CloseAgreement : PickupCheckoutEvent
    data object ConfirmAgreement : PickupCheckoutEvent
    data class ReceiverNameChanged(val value: String) : PickupCheckoutEvent
    data class ReceiverPhoneChanged(val value: String) : PickupCheckoutEvent
    data class Integral(val action: IntegralDeductionAction) : PickupCheckoutEvent
    data class YikeCashierLaunchResult(val opened: Boolean) : PickupCheckoutEvent
    /**
     * Carries orderNo next to the result, so each Alipay outcome is tied to a specific order.
     */
    data class AlipayFinished(val orderNo: String, val result: AlipayResult) : PickupCheckoutEvent
    data object Submit : PickupCheckoutEvent
    data object BackToList : PickupCheckoutEvent
    data object RetryCheckoutDependencies : PickupCheckoutEvent
    data object RetryShippingOptions : PickupCheckoutEvent
    data class CancelOrder(val orderNo: String) : PickupCheckoutEvent
    data class CancelReservation(val reservationId: Long) : PickupCheckoutEvent
}
