/*
 * Holds one gold bar product decoded by kotlinx.serialization, keeping weight and fees as strings
 * through a custom serializer.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing a key still decodes: id becomes 0, name
 * empty, images an empty list, the rest null.
 */
@Serializable
data class GoldBarProductDto(
    val id: Long = 0,
    val name: String = "",
    val images: List<String> = emptyList(),
    val fictitiousSales: Long? = null,
    val metalType: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val weight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val laborFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val extraFee: String? = null,
    val stock: Int? = null
)
