/*
 * Defines the closed set of wallet screen inputs that the MVI layer dispatches as UiEvent values.
 * Actions without payload are singletons, while the account, coupon and amount events carry their
 * data. Because the interface is sealed, a `when` over WalletEvent can be exhaustive, so adding a
 * case forces every such `when` to handle it.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.Coupon
import com.garderex.userapp.domain.model.UserAccount

sealed interface WalletEvent : UiEvent {
    data object LoadBalance : WalletEvent
    data object LoadRechargeHistory : WalletEvent
    data object LoadWithdrawHistory : WalletEvent
    data object LoadWithdrawPage : WalletEvent
    data object OpenAgreement : WalletEvent
    data object DismissAgreement : WalletEvent
    data object ToggleAgreement : WalletEvent
    data object ConfirmAgreement : WalletEvent
    data object OpenAccountPicker : WalletEvent
    data object DismissAccountPicker : WalletEvent
    data class SelectAccount(val account: UserAccount) : WalletEvent
    data object AddAccount : WalletEvent
    data object OpenCouponPicker : WalletEvent
    data object DismissCouponPicker : WalletEvent
    /**
     * The coupon is nullable, so this event may also carry no coupon at all.
     */
    data class SelectCoupon(val coupon: Coupon?) : WalletEvent
    /**
     * Carries the raw entered text as a String; nothing here parses it or checks that it is a
     * number.
     */
    data class AmountChanged(val value: String) : WalletEvent
    data object Withdraw : WalletEvent
    data object ConfirmWithdraw : WalletEvent
    data object DismissWithdrawConfirmation : WalletEvent
    data object Retry : WalletEvent
}
