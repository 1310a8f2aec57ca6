/*
 * Holds the whole screen state for confirming a flash-sale pre-order as one immutable value that
 * implements UiState. It covers the loaded pre-order, the chosen address and express option, the
 * coupon, the payment choice and price check, the flags for each bottom sheet and dialog, the
 * countdown, the payment-method policies and a pending Yike order. Because it is a data class,
 * each change is made with copy(), which returns a new state and keeps every field not named.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.data.remote.api.CheckoutShippingOption
import com.garderex.userapp.domain.model.Coupon
import com.garderex.userapp.domain.model.FlashSalePreOrder
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.YikeBusinessOrder
import com.garderex.userapp.feature.materialtopup.MaterialTopUpConfirmation
import com.garderex.userapp.feature.order.IntegralDeductionState

/**
 * Every field has a default, so FlashSaleConfirmState() is the starting state. Nothing is loaded,
 * addressId is 0, payType is "alipay", the agreement is unchecked, the price is unconfirmed, every
 * sheet is hidden, and remainingSeconds is 0 while isExpired is false. The nullable
 * shippingOptions keeps null apart from an empty list.
 */
data class FlashSaleConfirmState(
    val preOrder: FlashSalePreOrder? = null,
    val isLoading: Boolean = false,
    val error: String? = null,

    // 地址
    val addressId: Long = 0L,
    val addressText: String = "",
    val addressName: String = "",
    val addressPhone: String = "",
    val addressIsDefault: Boolean = false,

    val expressType: Int = 0,
    val shippingOptions: List<CheckoutShippingOption>? = null,
    val shippingError: String? = null,
    val expressLabel: String = "请选择快递公司",
    val isSvip: Boolean = false,

    // 优惠券
    val couponId: Long? = null,
    val couponTitle: String = "请选择",
    val couponOptions: List<Coupon> = emptyList(),
    val couponLoading: Boolean = false,
    val couponLoadError: String? = null,
    val showCouponPicker: Boolean = false,

    val orderNo: String = "",

    // 支付
    val payType: String = "alipay",
    val mark: String = "",
    val agreementChecked: Boolean = false,
    val isSubmitting: Boolean = false,
    val isComputingPrice: Boolean = false,
    val isPriceConfirmed: Boolean = false,
    val priceError: String? = null,
    val integral: IntegralDeductionState = IntegralDeductionState(),
    val isPreparingPayment: Boolean = false,

    // Sheets
    val showExpressPicker: Boolean = false,
    val showPayPassword: Boolean = false,
    val payPasswordVerifying: Boolean = false,
    val showInsufficientBalance: Boolean = false,
    val showInsufficientMaterial: Boolean = false,
    val topUpConfirmation: MaterialTopUpConfirmation? = null,
    val isToppingUp: Boolean = false,
    val showAgreement: Boolean = false,
    val agreementContent: String = "",
    val agreementLoading: Boolean = false,
    val showAntiFraudAgreement: Boolean = false,
    val antiFraudContent: String = "",
    val antiFraudLoading: Boolean = false,

    // 倒计时
    val remainingSeconds: Long = 0L,
    val isExpired: Boolean = false,

    val paymentMethods: List<PaymentMethodPolicy> = emptyList(),
    val paymentPolicyLoading: Boolean = false,
    val paymentPolicyError: String? = null,

    val pendingYikeOrder: YikeBusinessOrder? = null,
    val awaitingYikeCashierReturn: Boolean = false,
    val yikeCashierWentBackground: Boolean = false,
    val yikeConfirming: Boolean = false,
) : UiState
