/*
 * Holds one order line id and a quantity; CreateItemAfterSaleRequest carries a list of these.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateItemAfterSaleLineDto(
    val orderInfoId: Long,
    val qty: Int
)
