/*
 * Defines every event the custom factory order screen can raise: loading in a mode, choosing an
 * address, courier and pay type, integral deduction, payment and pay-password steps, and payment
 * results. The interface is sealed and extends UiEvent, so a when over it can cover every case
 * without an else.
 */
package com.garderex.userapp.feature.customfactory

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.feature.order.IntegralDeductionAction

sealed interface CustomFactoryOrderEvent : UiEvent {
    data class Load(val mode: CustomFactoryOrderMode) : CustomFactoryOrderEvent
    data object OpenAddressList : CustomFactoryOrderEvent
    data class AddressSelected(val address: Address) : CustomFactoryOrderEvent
    /**
     * Carries only the address id, not the full Address that AddressSelected carries.
     */
    data class AddressIdSelected(val addressId: Long) : CustomFactoryOrderEvent
    data class SelectCourier(val type: Int) : CustomFactoryOrderEvent
    data class Integral(val action: IntegralDeductionAction) : CustomFactoryOrderEvent
    data object SubmitPayment : CustomFactoryOrderEvent
    data class SelectPayType(val payType: String) : CustomFactoryOrderEvent
    data object DismissInsufficientBalance : CustomFactoryOrderEvent
    data object GoRecharge : CustomFactoryOrderEvent
    data class PayPasswordSubmitted(val password: String) : CustomFactoryOrderEvent
    data object DismissPayPassword : CustomFactoryOrderEvent
    /**
     * Reports whether the Yike cashier actually opened.
     */
    data class YikeCashierLaunchResult(
        val opened: Boolean,
    ) : CustomFactoryOrderEvent
    /**
     * Alipay outcome; the message is optional and takes its default when omitted.
     */
    data class AlipayFinished(
        val success: Boolean,
        val message: String = "",
    ) : CustomFactoryOrderEvent
    data class Notify(val message: String) : CustomFactoryOrderEvent
}
