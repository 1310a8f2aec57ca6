/*
 * Pairs one parent category with its child list; missing keys decode to defaults.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CategoryRangeItemDto(
    val parent: CategoryParentDto = CategoryParentDto(),
    val children: List<CategoryChildDto> = emptyList(),
)
