/*
 * Holds one page of lock-price transfer orders together with its paging counts.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so JSON that omits a key still decodes.
 */
@Serializable
data class LockPriceOrderListPageDto(
    val list: List<LockPriceTransferOrderDto>? = null,
    val page: Int? = null,
    val limit: Int? = null,
    val totalPage: Int? = null,
    val total: Long? = null,
)
