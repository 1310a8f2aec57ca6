/*
 * Product list and search screen inputs: entering the screen, typing and submitting a search,
 * history and keywords, categories, paging and retries, opening products and the filter sheet.
 */
package com.garderex.userapp.feature.product

import com.garderex.userapp.core.mvi.UiEvent

sealed interface ProductListEvent : UiEvent {
    data object ScreenEntered : ProductListEvent
    data class QueryChanged(val query: String) : ProductListEvent
    data object SubmitSearch : ProductListEvent
    data object ClearSearch : ProductListEvent
    data object ClearHistory : ProductListEvent
    data object RetryDiscoveryProducts : ProductListEvent
    data class SelectKeyword(val keyword: String) : ProductListEvent
    data class SelectCategory(val categoryId: Long?) : ProductListEvent
    data object LoadMore : ProductListEvent
    data object Refresh : ProductListEvent
    data object Retry : ProductListEvent
    data class OnProductClick(val productId: Long) : ProductListEvent
    data object OpenFilter : ProductListEvent
    data object CloseFilter : ProductListEvent
    data object ResetFilter : ProductListEvent
    data class ApplyFilter(
        val sort: ProductSort,
        val minPriceYuan: String,
        val maxPriceYuan: String,
        val material: ProductMaterial?,
        val weightRange: ProductWeightRange?,
    ) : ProductListEvent
}
