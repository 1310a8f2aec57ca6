/*
 * Merchant category payload; an absent id decodes as 0 and an absent name as null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MerchantCategoryDto(
    val id: Long = 0,
    val categoryName: String? = null,
)
