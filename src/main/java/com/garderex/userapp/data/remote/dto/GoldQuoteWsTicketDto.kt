/*
 * Decoded ticket reply, in which each field stays null when its key is missing from the payload.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoldQuoteWsTicketDto(
    val ticket: String? = null,
    val wsPath: String? = null,
)
