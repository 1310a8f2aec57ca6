/*
 * Immutable UI state for the shopping home screen, holding the catalog config, the active query,
 * the products loaded so far, and the paging counters and loading and failure flags.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.HomeProduct
import com.garderex.userapp.domain.model.ShoppingCatalog
import com.garderex.userapp.domain.model.ShoppingQuery

/** 购物主页状态。[page] 小于 [totalPages] 时还可以加载更多。 */
data class ShoppingState(
    val config: ShoppingCatalog? = null,
    val query: ShoppingQuery = ShoppingQuery(),
    val products: List<HomeProduct> = emptyList(),
    val total: Long = 0,
    val page: Int = 0,
    val totalPages: Int = 0,
    val loading: Boolean = false,
    val failed: Boolean = false,
) : UiState {
    /**
     * With page 2 and totalPages 5 this is true; with the defaults of 0 and 0 it is false, so
     * loading more stays off until a result sets totalPages.
     */
    val canLoadMore: Boolean get() = page < totalPages
}
