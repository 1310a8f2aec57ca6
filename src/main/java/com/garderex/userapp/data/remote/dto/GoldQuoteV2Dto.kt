/*
 * Holds one metal price quote as decoded by kotlinx.serialization from a remote response, covering
 * identity and protocol fields, availability flags, source and timing strings, and a set of base,
 * adjustment and final prices. The class has no behavior of its own, so callers read the fields
 * after decoding. Every property is nullable with a null default, so a key missing from the
 * payload decodes to null instead of failing.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleBooleanOrIntOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Two flags are Int? but are read through FlexibleBooleanOrIntOrNullSerializer instead of the
 * plain Int decoder. Every price, adjustment and policyVersion field goes through
 * FlexibleStringOrNullSerializer. Prices stay Strings here, so any numeric parsing or comparison
 * happens in the code that uses this class. Times such as quoteTime, calculatedTime and expiresAt
 * are also kept as raw strings and are never parsed here.
 */
@Serializable
data class GoldQuoteV2Dto(
    val metalType: Int? = null,
    val metalCode: String? = null,
    val protocolVersion: String? = null,
    val quoteId: String? = null,
    val metalName: String? = null,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class)
    val available: Int? = null,
    val unavailableReason: String? = null,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class)
    val displayFromCache: Int? = null,
    val mode: String? = null,
    val sourceCode: String? = null,
    val sourceName: String? = null,
    val upstreamSource: String? = null,
    val quoteTime: String? = null,
    val calculatedTime: String? = null,
    val expiresAt: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val baseBuyPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val baseSellPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val baseHighPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val baseLowPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val sourceMarkup: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val sourceRecycleAdjust: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val userBuyAdjust: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val userRecycleAdjust: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val finalBuyPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val finalRecyclePrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val publicFinalBuyPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val publicFinalRecyclePrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val finalHighPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val finalLowPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val publicFinalHighPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val publicFinalLowPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val policyVersion: String? = null,
)
