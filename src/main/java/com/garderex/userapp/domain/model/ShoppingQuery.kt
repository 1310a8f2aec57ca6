/*
 * Holds query settings; every field has a default, so ShoppingQuery() needs no arguments.
 */
package com.garderex.userapp.domain.model

data class ShoppingQuery(
    val department: String? = null,
    val categoryId: Long? = null,
    val sort: ShopSort = ShopSort.DEFAULT,
    val filters: ShopFilters = ShopFilters(),
)
