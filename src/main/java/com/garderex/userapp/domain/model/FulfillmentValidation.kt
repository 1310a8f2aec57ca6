/*
 * Outcome of a fulfillment check; Invalid carries the message text to show.
 */
package com.garderex.userapp.domain.model

sealed interface FulfillmentValidation {
    data object Valid : FulfillmentValidation
    data class Invalid(val reason: String) : FulfillmentValidation
}
