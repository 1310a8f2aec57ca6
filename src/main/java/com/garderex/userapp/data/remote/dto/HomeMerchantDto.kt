/*
 * Serializable merchant payload; a missing id decodes as 0 and missing text as null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class HomeMerchantDto(
    val id: Long = 0,
    val merchantName: String? = null,
    val merchantLogo: String? = null,
)
