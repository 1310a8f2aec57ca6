package com.garderex.userapp.domain.model

/** A filter group with its selectable options. */
 data class ShopFilterGroup(
    val id: Long,
    val name: String,
    val kind: String,
    val options: List<ShopFilterOption>,
    val code: String = "",
)
