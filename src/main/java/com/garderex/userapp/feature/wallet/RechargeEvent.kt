/*
 * Defines every input the recharge screen can receive, from user actions and platform callbacks,
 * as one sealed event type, so a handler can match all of them in a single exhaustive when.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.domain.model.RechargeAccount
import com.garderex.userapp.domain.model.RechargeMethod

/**
 * Because the interface is sealed, adding a case here makes every exhaustive when over
 * RechargeEvent fail to compile until the new case is handled.
 */
sealed interface RechargeEvent : UiEvent {
    /**
     * Events without a payload are data objects, so each is a single shared instance with a
     * readable toString.
     */
    data object Load : RechargeEvent
    data class SelectMethod(val method: RechargeMethod) : RechargeEvent
    data class SelectAccount(val account: RechargeAccount) : RechargeEvent
    /**
     * Carries the raw text as typed, so parsing and validating the amount are left to whatever
     * handles the event.
     */
    data class AmountChanged(val value: String) : RechargeEvent
    data class OrderNoChanged(val value: String) : RechargeEvent
    data object PickVoucher : RechargeEvent
    data object RemoveVoucher : RechargeEvent
    data object Submit : RechargeEvent
    data object OpenAgreement : RechargeEvent
    data object ConfirmAgreement : RechargeEvent
    data object DismissAgreement : RechargeEvent
    data object OpenAntiFraudAgreement : RechargeEvent
    data object ConfirmAntiFraudAgreement : RechargeEvent
    data object DismissAntiFraudAgreement : RechargeEvent
    /**
     * Delivers the outcome of the Alipay flow back into the same event stream as ordinary user
     * input.
     */
    data class AlipayFinished(val result: AlipayResult) : RechargeEvent
    /**
     * Reports only whether the cashier opened, as a Boolean, with no further detail.
     */
    data class YikeCashierLaunchResult(val opened: Boolean) : RechargeEvent
    data object ToggleAgreement : RechargeEvent
    data object ConfirmUpdatedFee : RechargeEvent
    data object CancelUpdatedFee : RechargeEvent
    data object NextStep : RechargeEvent
    data object PreviousStep : RechargeEvent
}
