/*
 * Checkout check outcome: Valid, or Invalid with a failure reason and message.
 */
package com.garderex.userapp.domain.model

sealed interface CheckoutValidation {
    data object Valid : CheckoutValidation
    data class Invalid(
        val reason: CheckoutFailure,
        val message: String
    ) : CheckoutValidation
}
