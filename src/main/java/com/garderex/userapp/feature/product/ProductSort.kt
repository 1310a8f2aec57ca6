/*
 * Product list orderings; ProductListState starts with COMPREHENSIVE.
 */
package com.garderex.userapp.feature.product

enum class ProductSort {
    COMPREHENSIVE,
    SALES,
    PRICE_ASC,
    PRICE_DESC,
}
