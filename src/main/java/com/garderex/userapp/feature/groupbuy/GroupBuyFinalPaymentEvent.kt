/*
 * Defines the closed set of intents for the group-buy final payment screen as a sealed UiEvent
 * hierarchy, so a `when` over it with no else branch must cover every case. Objects carry no data,
 * while data classes carry the address id, express option, payment method or password they act on.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiEvent

sealed interface GroupBuyFinalPaymentEvent : UiEvent {
    data object Load : GroupBuyFinalPaymentEvent
    data class SelectAddress(val addressId: Long) : GroupBuyFinalPaymentEvent
    data object OpenAddresses : GroupBuyFinalPaymentEvent
    data object CloseAddresses : GroupBuyFinalPaymentEvent
    /**
     * Defaults to null, so a refresh can be requested without naming an address id.
     */
    data class RefreshAddresses(val selectedAddressId: Long? = null) : GroupBuyFinalPaymentEvent
    data object ShowWeights : GroupBuyFinalPaymentEvent
    data object HideWeights : GroupBuyFinalPaymentEvent
    data object OpenAgreement : GroupBuyFinalPaymentEvent
    data object CloseAgreement : GroupBuyFinalPaymentEvent
    data object ConfirmAgreement : GroupBuyFinalPaymentEvent
    data object ConfirmTopUp : GroupBuyFinalPaymentEvent
    data object DismissTopUp : GroupBuyFinalPaymentEvent
    data object DismissPassword : GroupBuyFinalPaymentEvent
    data object TopUpMaterial : GroupBuyFinalPaymentEvent
    data class SelectExpress(val option: GroupBuyExpressOption) : GroupBuyFinalPaymentEvent
    data object OpenExpress : GroupBuyFinalPaymentEvent
    data object CloseExpress : GroupBuyFinalPaymentEvent
    data object ToggleAgreement : GroupBuyFinalPaymentEvent
    data class SelectPayment(val method: GroupBuyPayMethod) : GroupBuyFinalPaymentEvent
    data object Pay : GroupBuyFinalPaymentEvent
    /**
     * Carries the entered password as a plain String inside the event.
     */
    data class SubmitPassword(val password: String) : GroupBuyFinalPaymentEvent
}
