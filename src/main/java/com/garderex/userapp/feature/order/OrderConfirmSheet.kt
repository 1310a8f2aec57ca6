/*
 * Names the two sheets order confirmation can show: coupon or pay password.
 */
package com.garderex.userapp.feature.order

sealed interface OrderConfirmSheet {
    data object Coupon : OrderConfirmSheet
    data object PayPassword : OrderConfirmSheet
}
