/*
 * Decodes a timestamped gold, silver and platinum quote set into the domain snapshot.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.MetalPriceSnapshot
import kotlinx.serialization.Serializable

@Serializable
data class MetalPriceSnapshotDto(
    val ts: Long = 0L,
    val gold: MetalQuoteDto = MetalQuoteDto(),
    val silver: MetalQuoteDto = MetalQuoteDto(),
    val platinum: MetalQuoteDto = MetalQuoteDto()
) {
    fun toDomain() = MetalPriceSnapshot(
        ts,
        gold.toDomain(),
        silver.toDomain(),
        platinum.toDomain()
    )
}
