/*
 * Holds, in one immutable value, everything the group-buy screens render: list paging and loading
 * flags, the chosen activity or order, payment methods and balance, addresses, price, shipping and
 * pickup options, agreement text and signing flags, and exit prompt data. It implements UiState,
 * so it is the state type for that feature's screens. Being a data class, each change is made by
 * copying it with copy() and changing only the affected fields, leaving the rest as they were.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GroupBuyV1Activity
import com.garderex.userapp.domain.model.GroupBuyV1Address
import com.garderex.userapp.domain.model.GroupBuyV1Order
import com.garderex.userapp.domain.model.GroupBuyV1Price
import com.garderex.userapp.domain.model.GroupBuyV1Selection
import com.garderex.userapp.domain.model.GroupBuyV1ShippingOption
import com.garderex.userapp.domain.model.GroupBuyV1Tracking
import com.garderex.userapp.domain.model.WalletBalance
import com.garderex.userapp.domain.model.YikePaymentChannel
import com.garderex.userapp.feature.order.PickupStoreInfo

/**
 * Every field has a default, so GroupBuyV1State() builds a complete starting state: page
 * "activities", activityTab "ONGOING", quantity, quantityLimit, listPage and fulfillmentStep all
 * 1, and serverOffsetMillis 0. Text and error fields start as empty strings and lists start empty.
 * Values with no sensible default, such as activity, order, price, wallet, availableBalance and
 * agreementId, start as null.
 */
data class GroupBuyV1State(
    val page: String = "activities",
    val busy: Boolean = false,
    val error: String = "",
    val activities: List<GroupBuyV1Activity> = emptyList(),
    val orders: List<GroupBuyV1Order> = emptyList(),
    val activity: GroupBuyV1Activity? = null,
    val order: GroupBuyV1Order? = null,
    val quantity: Int = 1,
    val listPage: Int = 1,
    val hasMore: Boolean = false,
    val status: String = "",
    val listLoading: Boolean = false,
    val listRefreshing: Boolean = false,
    val listLoadingMore: Boolean = false,
    val listLoadMoreError: String = "",
    val activityTab: String = "ONGOING",
    val selection: GroupBuyV1Selection = GroupBuyV1Selection(),
    val methods: List<String> = emptyList(),
    val paymentMethodsReady: Boolean = false,
    val availableBalance: String? = null,
    val onlineEnabled: Boolean = false,
    val onlineFeeRate: String? = null,
    val addresses: List<GroupBuyV1Address> = emptyList(),
    val price: GroupBuyV1Price? = null,
    val pending: String = "",
    val confirm: String = "",
    val quantityLimit: Int = 1,
    val pendingQuantity: Int? = null,
    val fulfillmentStep: Int = 1,
    val wallet: WalletBalance? = null,
    val shippingOptions: List<GroupBuyV1ShippingOption> = emptyList(),
    val shippingOptionsLoading: Boolean = false,
    val shippingOptionsError: String = "",
    val trackingInfo: GroupBuyV1Tracking? = null,
    val pickupDates: List<String> = emptyList(),
    val pickupDatesLoading: Boolean = false,
    val pickupDatesError: String = "",
    val rules: String = "",
    val rulesError: String = "",
    val agreementTitle: String = "",
    val agreementHtml: String = "",
    val antiFraudHtml: String = "",
    val agreementError: String = "",
    val agreementId: Long? = null,
    val agreementSigned: Boolean = false,
    val transactionAccepted: Boolean = false,
    val agreementSheet: String = "",
    val showIdentityPrompt: Boolean = false,
    val exitText: String = "",
    val exitSeconds: Int = 0,
    val isSvip: Boolean = false,
    val primaryMethods: List<String> = emptyList(),
    val onlineChannels: List<YikePaymentChannel> = emptyList(),
    val serverOffsetMillis: Long = 0L,
    val pickupStore: PickupStoreInfo = PickupStoreInfo(),
) : UiState
