/*
 * Serializable page of home products, pairing its list with a Long total and an Int totalPage.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.HomeProductDto
import kotlinx.serialization.Serializable

@Serializable
data class ShoppingPageDto(
    val list: List<HomeProductDto>,
    val total: Long,
    val totalPage: Int,
)
