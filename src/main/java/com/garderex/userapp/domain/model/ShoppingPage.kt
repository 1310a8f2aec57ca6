/*
 * Holds a list of products with a Long total count and an Int page count.
 */
package com.garderex.userapp.domain.model

data class ShoppingPage(
    val products: List<HomeProduct>,
    val total: Long,
    val totalPage: Int,
)
