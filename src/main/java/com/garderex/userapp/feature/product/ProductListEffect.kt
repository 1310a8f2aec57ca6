/*
 * Defines the one-time events the product list emits: an error message to show or a product id to
 * open.
 */
package com.garderex.userapp.feature.product

import com.garderex.userapp.core.mvi.UiEffect

/**
 * ProductList one-time side effects.
 */
sealed interface ProductListEffect : UiEffect {
    data class ShowError(val message: String) : ProductListEffect
    data class NavigateToDetail(val productId: Long) : ProductListEffect
}
