/*
 * Names a department by string code and lists the categories under it.
 */
package com.garderex.userapp.domain.model

 data class ShopDepartment(
    val code: String,
    val name: String,
    val categories: List<ShopCategory>,
)
