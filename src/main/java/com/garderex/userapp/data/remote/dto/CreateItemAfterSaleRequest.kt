/*
 * Serializable request that ties one order's reason, remark and request number to per-line
 * quantities held in CreateItemAfterSaleLineDto entries.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateItemAfterSaleRequest(
    val orderId: Long,
    val requestNo: String,
    val reason: String,
    val remark: String,
    val items: List<CreateItemAfterSaleLineDto>
)
