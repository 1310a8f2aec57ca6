/*
 * Private shipping choice: a type code, label and fee, plus an optional checkout quote.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.data.remote.api.CheckoutShippingOption

internal data class ExpressOption(
    val type: Int,
    val label: String,
    val fee: Int,
    val quote: CheckoutShippingOption? = null,
)
