package com.garderex.userapp.domain.model

/** Metal price snapshot: Gold/Silver/Platinum quotes at a timestamp. */
data class MetalPriceSnapshot(
    val ts: Long,
    val gold: MetalQuote,
    val silver: MetalQuote,
    val platinum: MetalQuote
)
