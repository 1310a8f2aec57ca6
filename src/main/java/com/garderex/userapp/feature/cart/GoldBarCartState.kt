/*
 * Immutable cart state, starting with an empty item list and both the load and refresh flags
 * false.
 */
package com.garderex.userapp.feature.cart

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GoldBarCartItem

data class GoldBarCartState(
    val items: List<GoldBarCartItem> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
) : UiState
