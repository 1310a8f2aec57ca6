/*
 * Immutable UI state for the gold bar list screen. It holds the category tabs and selected
 * category, the products shown, the cart count, loading and refresh flags, the price snapshot
 * version, the ids tied to add-to-cart and order creation, and the delivery minimum-weight
 * configuration or its error.
 */
package com.garderex.userapp.feature.goldbarlist

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GoldBarCategory
import com.garderex.userapp.domain.model.GoldBarProduct

/**
 * The defaults describe an empty, idle screen. deliveryMinimumWeights stays null until it is
 * loaded, which keeps "not loaded" apart from an empty map.
 */
data class GoldBarListState(
    val categories: List<GoldBarCategory> = emptyList(),
    val activeCategoryId: Long? = null,
    val products: List<GoldBarProduct> = emptyList(),
    /** 购物车条目数 */
    val cartCount: Int = 0,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    /** 价格快照版本号 */
    val quoteVersion: Long = 0L,
    val addingCartId: Long? = null,
    val creatingOrderId: Long? = null,
    /** 起送重量；null 表示尚未加载。 */
    val deliveryMinimumWeights: Map<Int, Double>? = null,
    val deliveryConfigError: String? = null,
) : UiState
