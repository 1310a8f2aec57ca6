/*
 * Keeps each price field as a raw JSON element, so numbers and strings both decode, and maps each
 * field through text() into the domain price.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.GroupBuyV1Price
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class GroupBuyV1PriceDto(
    val amount: JsonElement? = null,
    val shippingFee: JsonElement? = null,
    val serviceFee: JsonElement? = null,
    val payAmount: JsonElement? = null,
) {
    fun toDomain(): GroupBuyV1Price = GroupBuyV1Price(
        amount = amount.text(),
        freight = shippingFee.text(),
        fee = serviceFee.text(),
        total = payAmount.text(),
    )
}
