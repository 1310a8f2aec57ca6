/*
 * Serializable entries of the shop catalog config: a department's category and a filter group's
 * option, read by ShoppingCatalogRepositoryImpl into ShopCategory and ShopFilterOption.
 */
package com.garderex.userapp.data.repository

import kotlinx.serialization.Serializable

@Serializable
internal data class CategoryDto(
    val id: Long,
    val name: String,
)

@Serializable
internal data class OptionDto(
    val id: Long,
    val label: String,
)
