/*
 * Holds a product's merchant details decoded with kotlinx.serialization; every field defaults to
 * null, so missing JSON keys still decode.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleLongOrNullSerializer
import kotlinx.serialization.Serializable

@Serializable
data class ProductMerchantDto(
    @Serializable(with = FlexibleLongOrNullSerializer::class) val id: Long? = null,
    val merchantName: String? = null,
    val merchantLogo: String? = null,
    val merchantDescribe: String? = null
)
