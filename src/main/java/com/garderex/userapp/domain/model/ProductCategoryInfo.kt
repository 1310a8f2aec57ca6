/*
 * Holds one product category; parentId is null when no parent is given.
 */
package com.garderex.userapp.domain.model

data class ProductCategoryInfo(
    val id: Long,
    val name: String,
    val parentId: Long? = null
)
