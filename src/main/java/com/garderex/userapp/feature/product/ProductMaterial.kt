/*
 * Material choices for the product filter; the state holds null when none is chosen.
 */
package com.garderex.userapp.feature.product

enum class ProductMaterial {
    GOLD_999,
    GOLD_9999,
    PLATINUM,
    SILVER,
}
