/*
 * Home screen inputs: first load, refresh and paging, picking a category by list index, a
 * subcategory or gold bar category by id, or all subcategories, and adding a gold bar to the cart.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.GoldBarProduct

sealed interface HomeEvent : UiEvent {
    data object Load : HomeEvent
    data object Refresh : HomeEvent
    data object LoadMore : HomeEvent
    data class SelectCategory(val index: Int) : HomeEvent
    data class SelectSubCategory(val subCategoryId: Long) : HomeEvent
    data object SelectAllSubCategories : HomeEvent
    data class SelectGoldBarCategory(val categoryId: Long) : HomeEvent
    data class AddGoldBarToCart(val product: GoldBarProduct) : HomeEvent
}
