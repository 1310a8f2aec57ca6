package com.garderex.userapp.data.repository

import kotlinx.serialization.Serializable

/** JSON 结构（嵌套 department → category） */
@Serializable
internal data class DepartmentDto(
    val code: String,
    val name: String,
    val categories: List<CategoryDto>,
)
