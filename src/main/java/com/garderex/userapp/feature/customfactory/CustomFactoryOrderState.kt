/*
 * Holds the screen state for a custom-factory order: detail or checkout mode, addresses, courier
 * choice, payment policy, integral deduction and a pending Yike cashier return. The derived
 * properties build the amount to pay step by step. Courier options come from the server or a
 * built-in list, the selected courier is looked up by its type, and the process fee plus the
 * courier price give the payable yuan, which is then converted to fen.
 */
package com.garderex.userapp.feature.customfactory

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.CustomFactoryOrder
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.YikeBusinessOrder
import com.garderex.userapp.feature.order.IntegralDeductionState

/**
 * selectedCourierType is matched against option types, so if no option has type 2 the courier is
 * null and its price counts as 0.0.
 */
data class CustomFactoryOrderState(
    val mode: CustomFactoryOrderMode = CustomFactoryOrderMode.DETAIL,
    val loading: Boolean = false,
    val order: CustomFactoryOrder? = null,
    val error: String? = null,
    val addresses: List<Address> = emptyList(),
    val selectedAddress: Address? = null,
    val preferredAddressId: Long? = null,
    val checkoutLoaded: Boolean = false,
    val shippingOptions: List<CustomFactoryCourierOption>? = null,
    val shippingError: String? = null,
    val isSvip: Boolean = false,
    val balanceFen: Long = 0L,
    val selectedCourierType: Int = 2,
    val selectedPayType: String = "alipay",
    val showPayPassword: Boolean = false,
    val payPasswordVerifying: Boolean = false,
    val showInsufficientBalance: Boolean = false,
    val paying: Boolean = false,
    val pendingPaymentOrderNo: String = "",
    val pendingPaymentType: String = "",
    val paymentMethods: List<PaymentMethodPolicy> = emptyList(),
    val paymentPolicyLoading: Boolean = false,
    val paymentPolicyError: String? = null,
    val integral: IntegralDeductionState = IntegralDeductionState(),
    val pendingYikeOrder: YikeBusinessOrder? = null,
    val awaitingYikeCashierReturn: Boolean = false,
    val yikeCashierWentBackground: Boolean = false
) : UiState {
    /**
     * A null list means server options have not arrived, so the built-in list is used; an empty
     * server list is kept as it is and leaves no courier to select.
     */
    val courierOptions: List<CustomFactoryCourierOption>
        get() = shippingOptions ?: CUSTOM_FACTORY_COURIERS

    val selectedCourier: CustomFactoryCourierOption?
        get() = courierOptions.firstOrNull { it.type == selectedCourierType }

    // SVIP members pay half the base price unless the server quoted an actual price
    val courierPriceYuan: Double
        get() = selectedCourier?.let { courier ->
            courier.actualPriceYuan ?: if (isSvip) courier.basePriceYuan / 2.0 else courier.basePriceYuan
        } ?: 0.0

    /**
     * The actual fee wins over the estimate; a missing or unparsable string falls through to the
     * next value, ending at 0.0.
     */
    val processFeeYuan: Double
        get() = order?.actualProcessFee?.toDoubleOrNull()
            ?: order?.estimatedProcessFee?.toDoubleOrNull()
            ?: 0.0

    // The integral preview only applies when at least one integral unit is selected
    val payableYuan: Double
        get() = integral.confirmedPreview?.payableAfter?.toDoubleOrNull()
            .takeIf { integral.selectedCount > 0 }
            ?: (processFeeYuan + courierPriceYuan)

    /**
     * Math.rint corrects floating error, e.g. 19.9 * 100.0 gives 1989.9999999999998, which rounds
     * to 1990 fen.
     */
    val payableFen: Long
        get() = Math.rint(payableYuan * 100.0).toLong()
}
