/*
 * Holds one product attribute record as decoded from serialized data.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode without failing.
 */
@Serializable
data class ProductAttrDto(
    val id: Long = 0,
    val productId: Long? = null,
    val attrName: String? = null,
    val attrValues: String? = null,
    val type: Int? = null,
    val isDel: Boolean? = null
)
