/*
 * Carries one page of cart data: valid and invalid item lists, a plain list, and optional paging
 * counts.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CartListDataDto(
    val valid: List<CartItemDto> = emptyList(),
    val invalid: List<CartItemDto> = emptyList(),
    val list: List<CartItemDto> = emptyList(),
    val page: Int? = null,
    val limit: Int? = null,
    val totalPage: Int? = null,
    val total: Long? = null,
)
