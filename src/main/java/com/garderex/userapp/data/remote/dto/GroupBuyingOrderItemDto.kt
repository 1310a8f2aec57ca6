/*
 * Describes one group-buying order entry decoded from JSON; every field has a default, so absent
 * keys decode without error.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The image field stays a raw JsonElement, so callers must check its shape themselves.
 */
@Serializable
data class GroupBuyingOrderItemDto(
    val id: Long = 0,
    val combinationName: String? = null,
    val image: JsonElement? = null,
    val joinedPeople: Int? = null,
    val people: Int? = null,
    val purchaseQuantity: Int? = null,
    val status: Int? = null,
    val storePink: GroupBuyingStorePinkDto? = null
)
