package com.garderex.userapp.feature.cart

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.CartItem

/**
 * 购物车页 UI 状态。
 */
data class CartState(
    val items: List<CartItem> = emptyList(),
    val total: Money = Money.ofFen(0L),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isOffline: Boolean = false,
    val hasError: Boolean = false,
    val errorMessage: String? = null,
) : UiState
