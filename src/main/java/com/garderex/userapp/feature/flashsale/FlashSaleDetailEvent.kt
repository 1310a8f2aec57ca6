/*
 * The flash-sale detail screen's inputs, as a closed set the view model receives through
 * sendEvent. Most come from taps, but MaterialBalanceRefreshed is sent from the material payment
 * callback.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.mvi.UiEvent

sealed interface FlashSaleDetailEvent : UiEvent {
    data class Load(val productId: Long) : FlashSaleDetailEvent
    data object OpenSpecSheet : FlashSaleDetailEvent
    /** 材质余额刷新回调（grams 为新重量）。 */
    data class MaterialBalanceRefreshed(val grams: Double) : FlashSaleDetailEvent
    data object OpenBuySpecSheet : FlashSaleDetailEvent
    data object OpenCartSpecSheet : FlashSaleDetailEvent
    data object CloseSpecSheet : FlashSaleDetailEvent
    /**
     * Sets the cart quantity to an absolute value, unlike ChangeCartNum, which adds a signed delta
     * such as +1 or -1.
     */
    data class SetCartNum(val num: Int) : FlashSaleDetailEvent
    data class ChangeCartNum(val delta: Int) : FlashSaleDetailEvent
    /**
     * dimIndex picks an attribute dimension by its position, and value is the option chosen within
     * it.
     */
    data class SelectAttr(val dimIndex: Int, val value: String) : FlashSaleDetailEvent
    data object AddToCart : FlashSaleDetailEvent
    data object BuyNow : FlashSaleDetailEvent
    data object BuyMaterial : FlashSaleDetailEvent
    /** 确认材质补充。 */
    data object ConfirmMaterialTopUp : FlashSaleDetailEvent
    /** 关闭材质补充弹窗。 */
    data object DismissMaterialTopUp : FlashSaleDetailEvent
    data object Back : FlashSaleDetailEvent
}
