/*
 * Holds a cart product's store name, image and price decoded from JSON, with store name read under
 * either key spelling.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Price is decoded by FlexibleStringOrNullSerializer instead of the default string decoder, and
 * every field becomes null when its key is absent.
 */
@Serializable
data class CartProductInfoDto(
    val storeName: String? = null,
    @SerialName("store_name") val storeNameSnake: String? = null,
    val image: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val price: String? = null
)
