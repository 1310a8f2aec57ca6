package com.garderex.userapp.domain.model

/** Browsing departments plus filter groups. */
 data class ShoppingCatalog(
    val departments: List<ShopDepartment>,
    val groups: List<ShopFilterGroup>,
)
