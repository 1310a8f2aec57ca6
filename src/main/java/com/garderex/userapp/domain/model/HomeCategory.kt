/*
 * A top-level home category with an icon and a nested list of HomeSubCategory children.
 */
package com.garderex.userapp.domain.model

data class HomeCategory(
    val id: Long,
    val name: String,
    val iconUrl: String,
    val children: List<HomeSubCategory>,
)
