/*
 * Generic serializable page wrapper; missing fields decode as an empty list, page 1 and zero total
 * pages.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupPageDto<T>(
    val list: List<T> = emptyList(),
    val page: Int = 1,
    val totalPage: Int = 0
)
