/*
 * Maps a route string to the action a product detail page starts with.
 */
package com.garderex.userapp.feature.product

enum class ProductDetailInitialAction(val routeValue: String) {
    None("view"),
    AddCart("cart"),
    BuyNow("buy");

    companion object {
        /**
         * A null or unknown value such as "share" yields None instead of throwing.
         */
        fun fromRoute(value: String?): ProductDetailInitialAction =
            entries.firstOrNull { it.routeValue == value } ?: None
    }
}
