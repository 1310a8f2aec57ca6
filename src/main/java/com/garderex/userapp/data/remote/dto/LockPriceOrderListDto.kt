/*
 * Holds one deserialized page of lock-price orders; absent JSON fields stay null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Orders can arrive under either list or records, so callers should check both.
 */
@Serializable
data class LockPriceOrderListDto(
    val list: List<LockPriceOrderDto>? = null,
    val records: List<LockPriceOrderDto>? = null,
    val page: Int? = null,
    val limit: Int? = null,
    val totalPage: Int? = null,
    val total: Long? = null
)
