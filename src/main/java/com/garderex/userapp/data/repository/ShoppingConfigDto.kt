/*
 * Serializable shopping config holding required department and group lists.
 */
package com.garderex.userapp.data.repository

import kotlinx.serialization.Serializable

@Serializable
internal data class ShoppingConfigDto(
    val departments: List<DepartmentDto>,
    val groups: List<GroupDto>,
)
