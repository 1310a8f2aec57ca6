/*
 * The distinct reasons a checkout attempt is reported as failing.
 */
package com.garderex.userapp.domain.model

enum class CheckoutFailure {
    OUT_OF_STOCK,
    MISSING_ADDRESS,
    NON_POSITIVE_TOTAL,
    EMPTY_ITEMS,
}
