/*
 * Defines the closed set of events a gold bar payment order screen can receive. Actions without
 * input are data objects, so one shared instance serves every dispatch, while data classes carry
 * the user's value. Because the interface is sealed, a when over it can cover every case without
 * an else branch.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.feature.order.IntegralDeductionAction

sealed interface GoldBarPayOrderEvent : UiEvent {
    data object Load : GoldBarPayOrderEvent
    data class AddressSelected(val address: Address) : GoldBarPayOrderEvent
    data object OpenAddress : GoldBarPayOrderEvent
    /**
     * The pay type arrives as a plain string key, and nothing here limits which keys are allowed.
     */
    data class SetPayType(val key: String) : GoldBarPayOrderEvent
    data object RetryPaymentPolicy : GoldBarPayOrderEvent
    data object RequestRecharge : GoldBarPayOrderEvent
    /**
     * The delivery type is a raw Int, and nothing here checks its range.
     */
    data class SetDeliveryType(val type: Int) : GoldBarPayOrderEvent
    data object OpenPickupCalendar : GoldBarPayOrderEvent
    data object PickupUnavailableDateClicked : GoldBarPayOrderEvent
    data class SetCourierIndex(val index: Int) : GoldBarPayOrderEvent
    /**
     * True chooses bank transfer, and false chooses a non-bank transfer.
     */
    data class SwitchTransferType(val isBank: Boolean) : GoldBarPayOrderEvent
    data class ReceiverNameChanged(val value: String) : GoldBarPayOrderEvent
    data class ReceiverPhoneChanged(val value: String) : GoldBarPayOrderEvent
    data class PickupDateChanged(val value: String) : GoldBarPayOrderEvent
    data class Integral(val action: IntegralDeductionAction) : GoldBarPayOrderEvent
    data class TransferOrderNoChanged(val value: String) : GoldBarPayOrderEvent
    /**
     * This reports whether the cashier actually opened, so a failed launch still arrives as an
     * event carrying false.
     */
    data class YikeCashierLaunchResult(val opened: Boolean) : GoldBarPayOrderEvent
    data class PayPasswordSubmitted(val password: String) : GoldBarPayOrderEvent
    data object DismissPayPasswordSheet : GoldBarPayOrderEvent
    data object DismissAntiFraudAgreement : GoldBarPayOrderEvent
    data object OpenAntiFraudAgreement : GoldBarPayOrderEvent
    data object PrevStep : GoldBarPayOrderEvent
    data object NextStep : GoldBarPayOrderEvent
    data class Submit(val agreed: Boolean) : GoldBarPayOrderEvent
    data object DismissBalanceInsufficientDialog : GoldBarPayOrderEvent
    data object PickVoucher : GoldBarPayOrderEvent
    /**
     * The index is a position in a voucher list kept elsewhere, so it only holds for that list as
     * it stood when the event was sent.
     */
    data class RemoveVoucher(val index: Int) : GoldBarPayOrderEvent
    data object ToggleAgreement : GoldBarPayOrderEvent
    data object ShowAgreement : GoldBarPayOrderEvent
    data object DismissAgreement : GoldBarPayOrderEvent
    data object ConfirmAgreement : GoldBarPayOrderEvent
    data object OpenSubmitGuide : GoldBarPayOrderEvent
    data object DismissSubmitGuide : GoldBarPayOrderEvent
    data object CopyAmount : GoldBarPayOrderEvent
    data object CopyAccount : GoldBarPayOrderEvent
}
