/*
 * Defines the inputs the deposit screen sends: loading, choosing a payment method, the agreement
 * steps, paying with a password, and cancelling the reservation.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiEvent

/** View 只提交输入或用户操作，不编排业务流程。 */
sealed interface GroupBuyDepositEvent : UiEvent {
    data object Load : GroupBuyDepositEvent

    data class SelectPayment(val method: GroupBuyPayMethod) : GroupBuyDepositEvent

    data object OpenAgreement : GroupBuyDepositEvent

    data object CloseAgreement : GroupBuyDepositEvent

    data object ToggleAgreement : GroupBuyDepositEvent

    data object ConfirmAgreement : GroupBuyDepositEvent

    data object Pay : GroupBuyDepositEvent

    /**
     * The password is passed exactly as entered, with no checks here.
     */
    data class SubmitPassword(val password: String) : GroupBuyDepositEvent

    data object DismissPassword : GroupBuyDepositEvent

    data object CancelReservation : GroupBuyDepositEvent
}
