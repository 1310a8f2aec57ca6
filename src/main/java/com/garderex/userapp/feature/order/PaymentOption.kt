/*
 * Holds one payment method to choose from: its display name, its type code and an optional
 * subtitle.
 */
package com.garderex.userapp.feature.order

internal data class PaymentOption(
    val name: String,
    val payType: String,
    val subtitle: String = ""
)
