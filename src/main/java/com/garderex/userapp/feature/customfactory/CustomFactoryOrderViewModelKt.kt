/*
 * Maps payment method codes to the pay-type keys kept in factory order state, and supplies a fixed
 * fallback list of payment methods. It also builds the confirm-order request from state. Payment
 * submission uses that builder and treats its null result as incomplete order info.
 */
package com.garderex.userapp.feature.customfactory

import com.garderex.userapp.data.remote.dto.CustomFactoryConfirmOrderRequest
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.toBackendPayType
import com.garderex.userapp.domain.model.toSelectionKey
import com.garderex.userapp.domain.model.toYikePaymentMethodOrNull

/**
 * ALIPAY_DIRECT gives "alipay" and BALANCE gives "yue", the keys that submission branches on. Yike
 * codes take their key from the Yike payment method. Null and any other code give null.
 */
fun PaymentMethodCode?.toFactoryPayType(): String? = when (this) {
    PaymentMethodCode.ALIPAY_DIRECT -> "alipay"
    PaymentMethodCode.YIKE_ALIPAY,
    PaymentMethodCode.YIKE_WECHAT -> toYikePaymentMethodOrNull()?.toSelectionKey()
    PaymentMethodCode.BALANCE -> "yue"
    else -> null
}

/**
 * Three methods, all available and selectable, with direct Alipay recommended. The three trailing
 * positional arguments are passed as null.
 */
internal fun legacyCustomPaymentMethods(): List<PaymentMethodPolicy> = listOf(
    PaymentMethodPolicy(
        code = PaymentMethodCode.ALIPAY_DIRECT,
        displayName = "支付宝支付",
        availability = PaymentMethodAvailability.AVAILABLE,
        enabled = true,
        isDefault = true,
        sort = null,
        feeRatePercent = null,
        expireMinutes = null,
    ),
    PaymentMethodPolicy(
        code = PaymentMethodCode.YIKE_ALIPAY,
        displayName = "在线支付",
        availability = PaymentMethodAvailability.AVAILABLE,
        enabled = true,
        isDefault = false,
        sort = null,
        feeRatePercent = null,
        expireMinutes = null,
    ),
    PaymentMethodPolicy(
        code = PaymentMethodCode.BALANCE,
        displayName = "余额支付",
        availability = PaymentMethodAvailability.AVAILABLE,
        enabled = true,
        isDefault = false,
        sort = null,
        feeRatePercent = null,
        expireMinutes = null,
    ),
)

/**
 * Returns null when the order or the selected address is absent, and the submitter then reports
 * incomplete order info.
 */
fun buildCustomFactoryConfirmRequest(state: CustomFactoryOrderState): CustomFactoryConfirmOrderRequest? {
    val order = state.order ?: return null
    val address = state.selectedAddress ?: return null
    return CustomFactoryConfirmOrderRequest(
        orderId = order.id,
        addressId = address.id,
        expressType = state.selectedCourierType,
        payType = state.selectedPayType.toBackendPayType(),
        integralDeductionCount = state.integral.selectedCount,
    )
}
