/*
 * Holds one weight configuration entry decoded from the remote API, keeping the weight and
 * per-gram base fee as nullable strings through a custom serializer.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Camel-case and snake-case keys fill separate properties, so readers must check both; absent keys
 * leave id at 0 and the rest null.
 */
@Serializable
data class CustomFactoryWeightConfigDto(
    val id: Long = 0,
    val specificationName: String? = null,
    @SerialName("specification_name")
    val specificationNameSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val weight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val baseFeePerGram: String? = null,
    @SerialName("base_fee_per_gram")
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val baseFeePerGramSnake: String? = null,
)
