/*
 * A fulfillment is either delivery to an Address or a self-pickup with contact details and
 * reservation time.
 */
package com.garderex.userapp.domain.model

sealed class Fulfillment {
    data class Delivery(val address: Address) : Fulfillment()
    data class SelfPickup(
        val pickupName: String,
        val contactPhone: String,
        val reservationDateMs: Long,
    ) : Fulfillment()
}
