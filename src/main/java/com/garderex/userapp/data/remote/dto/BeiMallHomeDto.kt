/*
 * Serializable home payload whose fields default to empty when they are absent.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class BeiMallHomeDto(
    val productList: ProductListDataDto = ProductListDataDto(),
    val secondLevelCategories: List<CategoryDto> = emptyList()
)
