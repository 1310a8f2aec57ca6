/*
 * Maps a serializable metal price quote into the domain MetalQuote, copying all six string fields
 * unchanged.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.MetalQuote
import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so a payload missing any key still decodes.
 */
@Serializable
data class MetalQuoteDto(
    val price: String = "",
    val buy: String = "",
    val sell: String = "",
    val high: String = "",
    val low: String = "",
    val change: String = ""
) {
    fun toDomain(): MetalQuote = MetalQuote(
        price  = price,
        buy    = buy,
        sell   = sell,
        high   = high,
        low    = low,
        change = change
    )
}
