/*
 * Two modes for the content shown: an overview or products.
 */
package com.garderex.userapp.feature.home

enum class HomeContentMode {
    OVERVIEW,
    PRODUCTS,
}
