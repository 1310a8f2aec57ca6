/*
 * One decoded socket message; absent keys fall back to an empty type, a null timestamp and an
 * empty item list.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoldQuoteWsPacket(
    val type: String = "",
    val ts: Long? = null,
    val data: List<GoldQuoteWsItem> = emptyList(),
)
