/*
 * Ordering choices for product listings, with separate ascending and descending price options.
 */
package com.garderex.userapp.feature.home

enum class MerchantProductSort {
    COMPREHENSIVE,
    SALES,
    NEWEST,
    PRICE_ASC,
    PRICE_DESC,
}
