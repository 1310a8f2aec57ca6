package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.LogisticsInfo
import com.garderex.userapp.domain.model.Order
import com.garderex.userapp.domain.model.OrderCenterBadgeCounts
import com.garderex.userapp.domain.model.OrderStatus
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.YikeBusinessOrder

/** 订单状态（含订单列表、物流、退款、支付方式与支付密码、Yike 收银台） */
data class OrderState(
    val orders: List<Order> = emptyList(),
    val currentOrder: Order? = null,
    val canApplyAfterSale: Boolean = false,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isPaying: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
    val currentPage: Int = 1,
    val hasMore: Boolean = true,
    val statusFilter: OrderStatus? = null,
    val badgeCounts: OrderCenterBadgeCounts = OrderCenterBadgeCounts(),
    val logistics: LogisticsInfo? = null,
    val logisticsExpanded: Boolean = false,
    val refundReasons: List<String> = emptyList(),
    val refundSubmitting: Boolean = false,
    val showRefundForm: Boolean = false,
    val refundReason: String = "",
    val selectedRefundReason: Int = -1,
    val paymentOrderNo: String? = null,
    val paymentMethods: List<PaymentMethodPolicy> = emptyList(),
    val selectedPaymentMethod: PaymentMethodCode? = null,
    val paymentPolicyLoading: Boolean = false,
    val paymentPolicyError: String? = null,
    val showPayPassword: Boolean = false,
    val payPasswordVerifying: Boolean = false,
    /** 待在收银台支付的 Yike 业务订单 */
    val pendingYikeOrder: YikeBusinessOrder? = null,
    val awaitingYikeCashierReturn: Boolean = false,
    val yikeCashierWentBackground: Boolean = false,
) : UiState
