/*
 * One selectable option within a filter group, identified by numeric id.
 */
package com.garderex.userapp.domain.model

 data class ShopFilterOption(
    val id: Long,
    val label: String,
)
