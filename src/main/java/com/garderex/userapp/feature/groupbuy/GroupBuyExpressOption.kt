/*
 * One delivery choice, with its fee as a yuan string.
 */
package com.garderex.userapp.feature.groupbuy

data class GroupBuyExpressOption(
    val label: String,
    val feeYuan: String,
    val type: Int,
)
