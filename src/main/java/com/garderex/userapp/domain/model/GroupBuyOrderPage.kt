/*
 * Holds one page of group-buy orders; count is nullable and can be absent.
 */
package com.garderex.userapp.domain.model

data class GroupBuyOrderPage(
    val orders: List<GroupBuyOrder>,
    val count: Int?
)
