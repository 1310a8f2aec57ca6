/*
 * Holds one immutable snapshot of the product list and search screen as a UiState. Separate
 * loading flags and error messages track the main list, paging and the discovery list on their
 * own, so one failing does not hide the others. Being a data class, two states with equal fields
 * compare as equal.
 */
package com.garderex.userapp.feature.product

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.model.ProductCategoryInfo

data class ProductListState(
    val products: List<Product> = emptyList(),
    val discoveryProducts: List<Product> = emptyList(),
    val categories: List<ProductCategoryInfo> = emptyList(),
    val selectedCategoryId: Long? = null,
    val query: String = "",
    val searchHistory: List<String> = emptyList(),
    val hotKeywords: List<String> = HomeSearchMockData.hotSearches.map { it.keyword },
    val isSearching: Boolean = false,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isDiscoveryProductsLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = true,
    val showEmpty: Boolean = false,
    val isStale: Boolean = false,
    val errorMessage: String? = null,
    val loadMoreError: String? = null,
    val discoveryError: String? = null,
    val isFilterOpen: Boolean = false,
    val sort: ProductSort = ProductSort.COMPREHENSIVE,
    val minPriceYuan: String = "",
    val maxPriceYuan: String = "",
    val material: ProductMaterial? = null,
    val weightRange: ProductWeightRange? = null,
) : UiState
