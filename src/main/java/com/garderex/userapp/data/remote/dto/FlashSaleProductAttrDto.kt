/*
 * Carries one product attribute record through kotlinx.serialization.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode to 0 or null instead of
 * failing.
 */
@Serializable
data class FlashSaleProductAttrDto(
    val id: Long = 0,
    val productId: Long? = null,
    val attrName: String? = null,
    val attrValues: String? = null,
    val type: Int? = null,
    val isDel: Boolean? = null,
)
