/*
 * One checkout payment option; its key drives selection, and enabled controls whether fallback may
 * pick it.
 */
package com.garderex.userapp.feature.payment

data class CheckoutPaymentMethod(
    val key: String,
    val kind: CheckoutPaymentKind,
    val title: String,
    val enabled: Boolean = true,
    val detail: String = "",
    val isDefault: Boolean = false
)
