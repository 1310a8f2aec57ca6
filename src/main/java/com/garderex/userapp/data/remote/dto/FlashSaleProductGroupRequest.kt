/*
 * Serializable paging request; by default it asks for page one with twenty items and no date.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FlashSaleProductGroupRequest(
    val limit: Int = 20,
    val pages: Int = 1,
    val queryDate: String? = null,
)
