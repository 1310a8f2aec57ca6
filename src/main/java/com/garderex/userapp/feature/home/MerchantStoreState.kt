/*
 * Immutable UI state for a merchant store page. It holds loaded products, paging and loading
 * flags, an error message and the chosen sort. visibleProducts derives the displayed order on
 * every read and leaves products untouched.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.HomeProduct
import com.garderex.userapp.domain.model.MerchantStoreInfo

data class MerchantStoreState(
    val merchantInfo: MerchantStoreInfo? = null,
    val products: List<HomeProduct> = emptyList(),
    val page: Int = 0,
    val hasMore: Boolean = true,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val selectedSort: MerchantProductSort = MerchantProductSort.COMPREHENSIVE,
) : UiState {
    val visibleProducts: List<HomeProduct>
        get() = when (selectedSort) {
            // These two sorts keep the order in which products were loaded.
            MerchantProductSort.COMPREHENSIVE, MerchantProductSort.NEWEST -> products

            MerchantProductSort.SALES -> products.sortedByDescending { it.sales }

            // Unparseable prices sort last in both price orders: MAX_VALUE puts them last
            // ascending, and NEGATIVE_INFINITY puts them last descending.
            MerchantProductSort.PRICE_ASC -> products.sortedBy { product ->
                product.startPriceYuan.toDoubleOrNull() ?: Double.MAX_VALUE
            }

            MerchantProductSort.PRICE_DESC -> products.sortedByDescending { product ->
                product.startPriceYuan.toDoubleOrNull() ?: Double.NEGATIVE_INFINITY
            }
        }
}
