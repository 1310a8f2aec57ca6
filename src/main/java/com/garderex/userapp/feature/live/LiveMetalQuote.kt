/*
 * Pairs a MetalQuote with a string label in one immutable value with generated equality.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.MetalQuote

data class LiveMetalQuote(
    val label: String,
    val quote: MetalQuote
)
