/*
 * Maps CategoryDto to ProductCategoryInfo, using cateName, then name, then an empty string.
 */
@file:JvmName("CategoryDtoKt")

package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.ProductCategoryInfo

fun CategoryDto.toDomain() = ProductCategoryInfo(
    id,
    cateName ?: name.orEmpty(),
    pid,
)
