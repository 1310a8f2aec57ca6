/*
 * Holds everything the order confirmation screen shows as one immutable value: order numbers, the
 * loaded confirmation, shipping, payment, coupon, points-deduction, agreement and live-source
 * data, plus loading, error and sheet flags. As a data class implementing UiState, it is updated
 * by copying with changed fields.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.data.remote.dto.MallShippingOptionDto
import com.garderex.userapp.domain.model.CheckoutLiveSource
import com.garderex.userapp.domain.model.Coupon
import com.garderex.userapp.domain.model.OrderConfirm
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.YikeBusinessOrder

/**
 * A fresh instance starts with loading true and no confirm or error, so the screen begins in its
 * loading state. shippingOptions, createdOrderNo and payFee stay null until set, which keeps "not
 * loaded" apart from an empty list. couponOptions and paymentMethods start as empty lists, and the
 * validated live ids start at 0.
 */
data class OrderConfirmState(
    val preOrderNo: String = "",
    val createdOrderNo: String? = null,
    val confirm: OrderConfirm? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val submitting: Boolean = false,
    val shippingType: Int = 1,
    val shippingOptions: List<MallShippingOptionDto>? = null,
    val selectedExpressType: Int? = null,
    val shippingLoading: Boolean = false,
    val shippingError: String? = null,
    val payType: String = "alipay",
    val mark: String = "",
    val agreed: Boolean = false,
    val payFee: String? = null,
    val couponFee: String? = null,
    val couponTitle: String = "请选择",
    val activeSheet: OrderConfirmSheet? = null,
    val couponLoading: Boolean = false,
    val couponLoadError: String? = null,
    val couponOptions: List<Coupon> = emptyList(),
    val payPasswordVerifying: Boolean = false,
    val showInsufficientBalance: Boolean = false,
    val integral: IntegralDeductionState = IntegralDeductionState(),
    val showAgreementSheet: Boolean = false,
    val agreementHtml: String = "",
    val agreementLoading: Boolean = false,
    val paymentMethods: List<PaymentMethodPolicy> = emptyList(),
    val paymentPolicyLoading: Boolean = false,
    val paymentPolicyError: String? = null,
    val pendingYikeOrder: YikeBusinessOrder? = null,
    val awaitingYikeCashierReturn: Boolean = false,
    val yikeCashierWentBackground: Boolean = false,
    val validatedLiveRoomId: Long = 0,
    val validatedLiveSessionId: Long = 0,
    val validatedLiveSources: List<CheckoutLiveSource> = emptyList(),
) : UiState
