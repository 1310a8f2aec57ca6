/*
 * Two constants telling whether a pickup checkout comes from a reservation or an order.
 */
package com.garderex.userapp.feature.wallet

enum class PickupCheckoutSource {
    RESERVATION,
    ORDER
}
