/*
 * Weight bands for the product filter; the state holds null when none is chosen.
 */
package com.garderex.userapp.feature.product

enum class ProductWeightRange {
    UP_TO_10,
    FROM_10_TO_50,
    FROM_50_TO_100,
    ABOVE_100,
}
