/*
 * Pairs a title with a people count for group-buy listings.
 */
package com.garderex.userapp.domain.model

data class GroupBuyGroup(
    val title: String,
    val people: Int,
)
