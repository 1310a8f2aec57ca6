/*
 * Screen state for products grouped by category, with a flat list derived from the grouping so
 * products are stored only once.
 */
package com.garderex.userapp.feature.customfactory

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.CustomFactoryCategory
import com.garderex.userapp.domain.model.CustomFactoryProduct

data class CustomFactoryState(
    val categories: List<CustomFactoryCategory> = emptyList(),
    val productsByCategory: Map<Long, List<CustomFactoryProduct>> = emptyMap(),
    val selectedCategoryId: Long? = null,
    val loading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
) : UiState {
    /**
     * Follows category order, skips ids with no entry, and keeps the first occurrence when a
     * product sits in several categories.
     */
    val products: List<CustomFactoryProduct>
        get() = categories
            .flatMap { category -> productsByCategory[category.id].orEmpty() }
            .distinctBy { product -> product.id }

    val popularProducts: List<CustomFactoryProduct>
        get() = products.take(4)
}
