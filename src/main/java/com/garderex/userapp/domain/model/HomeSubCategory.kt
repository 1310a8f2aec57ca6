/*
 * A child category held in HomeCategory.children, carrying only an id and a name.
 */
package com.garderex.userapp.domain.model

data class HomeSubCategory(
    val id: Long,
    val name: String,
)
