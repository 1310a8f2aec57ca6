/*
 * Serializable record of gold quotes, tagged with an identity string and a save time; the version
 * defaults to 2.
 */
package com.garderex.userapp.data.remote

import com.garderex.userapp.data.remote.dto.GoldQuoteV2Dto
import kotlinx.serialization.Serializable

@Serializable
internal data class CachedGoldQuoteSnapshot(
    val version: Int = 2,
    val identity: String,
    val savedAt: Long,
    val quotes: List<GoldQuoteV2Dto>,
)
