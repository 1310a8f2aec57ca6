/*
 * Immutable spec option combining its attribute list with weight and price fields, all held as
 * strings rather than parsed numbers.
 */
package com.garderex.userapp.domain.model

data class GroupBuySpecOption(
    val attrValueId: String,
    val suk: String,
    val attributes: List<GroupBuySelectedAttribute>,
    val weight: String,
    val laborCost: String,
    val originalLaborCost: String,
    val additionalFee: String,
    val totalPrice: String
)
