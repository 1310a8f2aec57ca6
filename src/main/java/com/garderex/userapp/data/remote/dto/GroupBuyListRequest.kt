/*
 * Serializable request body of three integers used to request a page of group-buy listings.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses the property names pages, limit and people as the keys.
 */
@Serializable
data class GroupBuyListRequest(
    val pages: Int,
    val limit: Int,
    val people: Int
)
