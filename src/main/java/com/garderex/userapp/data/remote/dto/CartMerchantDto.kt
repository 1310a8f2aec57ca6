/*
 * Holds a cart merchant decoded from JSON. Name and logo each have a camelCase field and a
 * snake_case field, so either key spelling gets stored; missing keys become null, or 0 for id.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CartMerchantDto(
    val id: Long = 0,
    val merchantName: String? = null,
    @SerialName("merchant_name") val merchantNameSnake: String? = null,
    val merchantLogo: String? = null,
    @SerialName("merchant_logo") val merchantLogoSnake: String? = null
)
