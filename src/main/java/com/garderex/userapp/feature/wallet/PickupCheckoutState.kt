/*
 * Holds the whole screen state for picking up reserved material, as one immutable value
 * implementing UiState. It covers two pages: a list page with reservation and order tabs, and a
 * checkout page for a selected reservation. Each tab pages on its own, keeping its own page
 * number, has-more flag, load-more flag and errors, so one tab's load or failure never clears the
 * other's. The checkout part gathers address, delivery, agreement, payment policy, fees, shipping,
 * integral deduction and pay-password data. It also keeps flags for a pending Yike cashier order
 * and whether the app went to the background while waiting for it.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.data.remote.api.CheckoutShippingOption
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.MaterialReservation
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.WithdrawOrder
import com.garderex.userapp.domain.model.YikeBusinessOrder
import com.garderex.userapp.feature.order.IntegralDeductionState

/**
 * Every field has a default, so the empty constructor is the start state: list page, reservations
 * tab, page 0 with more to load, and all three fees at Money.ofFen(0). Money fields are built from
 * fen, while the cash balance is a preformatted yuan string that starts at "0.00". shippingOptions
 * defaults to null rather than an empty list, so "not fetched" stays apart from "fetched with no
 * options".
 */
data class PickupCheckoutState(
    val page: PickupPage = PickupPage.LIST,
    val selectedListTab: PickupListTab = PickupListTab.RESERVATIONS,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val reservationsPage: Int = 0,
    val reservationsHasMore: Boolean = true,
    val reservationsLoadingMore: Boolean = false,
    val reservationsLoadMoreError: String? = null,
    val submitting: Boolean = false,
    val reservations: List<MaterialReservation> = emptyList(),
    val reservationsError: String? = null,
    val ordersPage: Int = 0,
    val ordersHasMore: Boolean = true,
    val ordersLoadingMore: Boolean = false,
    val ordersLoadMoreError: String? = null,
    val orders: List<WithdrawOrder> = emptyList(),
    val ordersError: String? = null,
    val selectedReservation: MaterialReservation? = null,
    val showFeeConfirmation: Boolean = false,
    val legacyFeeConfirmed: Boolean = false,
    val addresses: List<Address> = emptyList(),
    val selectedAddressId: Long? = null,
    val cashBalanceYuan: String = "0.00",
    val deliveryType: Int = 1,
    val expressCompany: Int = 2,
    val receiverName: String = "",
    val receiverPhone: String = "",
    val pickupStoreName: String = "",
    val pickupStoreAddress: String = "",
    val pickupStoreHours: String = "",
    val pickupInfoOrderId: Long? = null,
    val pickupInfoLoading: Boolean = false,
    val pickupInfoError: String? = null,
    val agreementAccepted: Boolean = false,
    val agreementContent: String = "",
    val agreementLoading: Boolean = false,
    val agreementError: String? = null,
    val showAgreement: Boolean = false,
    val paymentMethods: List<PaymentMethodPolicy> = emptyList(),
    val selectedPaymentMethod: PaymentMethodCode? = null,
    val paymentPolicyLoading: Boolean = false,
    val paymentPolicyError: String? = null,
    val checkoutDependenciesLoading: Boolean = false,
    val checkoutDependenciesError: String? = null,
    val feePerGram: Money = Money.ofFen(0),
    val processingFee: Money = Money.ofFen(0),
    val freightFee: Money = Money.ofFen(0),
    val shippingOptions: List<CheckoutShippingOption>? = null,
    val shippingLoading: Boolean = false,
    val shippingError: String? = null,
    val isSvip: Boolean = false,
    val availableIntegral: Int = 0,
    val integral: IntegralDeductionState = IntegralDeductionState(),
    val showPayPassword: Boolean = false,
    val payPasswordVerifying: Boolean = false,
    val pendingYikeOrder: YikeBusinessOrder? = null,
    val awaitingYikeCashierReturn: Boolean = false,
    val yikeCashierWentBackground: Boolean = false,
) : UiState
