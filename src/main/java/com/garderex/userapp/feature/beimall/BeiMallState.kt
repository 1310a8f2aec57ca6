/*
 * Holds one immutable snapshot of the screen's UI: the balance, a category-filtered product list,
 * sign-in info, rules text, an order list filtered by status, and an exchange awaiting
 * confirmation. As a data class implementing UiState, each change can be made with copy, which
 * replaces only the named fields.
 */
package com.garderex.userapp.feature.beimall

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.BeiMallCategory
import com.garderex.userapp.domain.model.BeiMallProduct
import com.garderex.userapp.domain.model.BeiMallSignInfo
import com.garderex.userapp.domain.model.Order
import com.garderex.userapp.domain.model.OrderStatus

/**
 * Products and orders page separately: each has its own page counter starting at 1, its own
 * hasMore flag starting false, and its own load, refresh, load-more and error fields, so one
 * list's paging never touches the other's.
 */
data class BeiMallState(
    val balance: Int = 0,
    val categories: List<BeiMallCategory> = emptyList(),
    val selectedCategoryId: Long? = null,
    val products: List<BeiMallProduct> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val loadMoreError: String? = null,
    val hasMore: Boolean = false,
    val page: Int = 1,
    val error: String? = null,
    val signInfo: BeiMallSignInfo? = null,
    val signing: Boolean = false,
    val rulesHtml: String = "",
    val rulesLoading: Boolean = false,
    val showRules: Boolean = false,
    val orders: List<Order> = emptyList(),
    val orderStatus: OrderStatus = OrderStatus.PENDING_SHIPMENT,
    val loadingOrders: Boolean = false,
    val refreshingOrders: Boolean = false,
    val loadingMoreOrders: Boolean = false,
    val orderLoadMoreError: String? = null,
    val orderError: String? = null,
    val orderPage: Int = 1,
    val orderHasMore: Boolean = false,
    val pendingExchangeProduct: BeiMallProduct? = null,
    val exchanging: Boolean = false,
    val profileCompleted: Boolean = false
) : UiState
