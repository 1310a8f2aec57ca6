/*
 * Pairs a category's numeric id with its name.
 */
package com.garderex.userapp.domain.model

 data class ShopCategory(
    val id: Long,
    val name: String,
)
