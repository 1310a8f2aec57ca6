/*
 * Holds one abacus record from the remote API as a kotlinx-serialization class, keeping the price,
 * weight, value and time fields as nullable strings read through FlexibleStringOrNullSerializer.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes: id becomes 0,
 * status true, and each string field null.
 */
@Serializable
data class AbacusRecordDto(
    val id: Long = 0,
    val status: Boolean = true,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val purchasePrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val sellPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val weight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val purchaseTotalPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val estimatedValue: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val estimatedRevenue: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val createTime: String? = null,
)
