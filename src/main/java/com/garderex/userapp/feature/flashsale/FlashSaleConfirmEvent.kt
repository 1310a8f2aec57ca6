/*
 * Defines the closed set of user and system events for a flash-sale order confirmation screen,
 * each implementing UiEvent so it can go through the shared MVI layer; events that carry data are
 * data classes and events without data are singleton data objects.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.feature.order.IntegralDeductionAction

/**
 * Because the interface is sealed, a when over these events can be exhaustive, so adding a new
 * event forces every such when to handle it.
 */
sealed interface FlashSaleConfirmEvent : UiEvent {
    /**
     * msOrderId is nullable, so a load can carry only preOrderNo.
     */
    data class Load(val preOrderNo: String, val msOrderId: String?) : FlashSaleConfirmEvent
    data class Integral(val action: IntegralDeductionAction) : FlashSaleConfirmEvent
    data object Submit : FlashSaleConfirmEvent
    data class SelectPayType(val payType: String) : FlashSaleConfirmEvent
    data object GoRecharge : FlashSaleConfirmEvent
    data object DismissInsufficientBalance : FlashSaleConfirmEvent
    data class SelectExpress(val type: Int, val label: String) : FlashSaleConfirmEvent
    data object ShowExpressPicker : FlashSaleConfirmEvent
    data object HideExpressPicker : FlashSaleConfirmEvent
    data object ShowAgreement : FlashSaleConfirmEvent
    data object HideAgreement : FlashSaleConfirmEvent
    data object ToggleAgreement : FlashSaleConfirmEvent
    data object AgreeAndClose : FlashSaleConfirmEvent
    data object ShowAntiFraudAgreement : FlashSaleConfirmEvent
    data object HideAntiFraudAgreement : FlashSaleConfirmEvent
    data object ShowCouponPicker : FlashSaleConfirmEvent
    data object HideCouponPicker : FlashSaleConfirmEvent
    /**
     * couponId is nullable, so a selection can pass a title without a coupon id.
     */
    data class CouponSelected(val couponId: Long?, val title: String) : FlashSaleConfirmEvent
    data object OpenAddressList : FlashSaleConfirmEvent
    data class AddressSelected(val address: Address) : FlashSaleConfirmEvent
    data class AddressIdSelected(val addressId: Long) : FlashSaleConfirmEvent
    data class MarkChanged(val value: String) : FlashSaleConfirmEvent
    data object DismissInsufficientMaterial : FlashSaleConfirmEvent
    data object DismissMaterialTopUp : FlashSaleConfirmEvent
    data object GoBuyMaterial : FlashSaleConfirmEvent
    data object ConfirmMaterialTopUp : FlashSaleConfirmEvent
    /**
     * The refreshed balance arrives as a Double measured in grams.
     */
    data class MaterialBalanceRefreshed(val balanceGrams: Double) : FlashSaleConfirmEvent
    data object DismissPayPassword : FlashSaleConfirmEvent
    data class PayPasswordSubmitted(val password: String) : FlashSaleConfirmEvent
    /**
     * message defaults to empty, so a caller can report only the success flag.
     */
    data class AlipayFinished(val success: Boolean, val message: String = "") : FlashSaleConfirmEvent
    data class YikeCashierLaunchResult(val opened: Boolean) : FlashSaleConfirmEvent
}
