package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.GroupBuyV1Payment
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property has a default, so JSON that lacks a key still decodes, giving an empty string or
 * null.
 */
@Serializable
data class GroupBuyV1PaymentDto(
    val paymentNo: String = "",
    val status: String = "",
    val paymentMethod: String = "",
    val orderString: String? = null,
    val yike: GroupBuyV1YikeDto? = null,
    val channel: String = "",
    val amount: JsonElement? = null,
    val serviceFee: JsonElement? = null,
    val payAmount: JsonElement? = null
) {
    /**
     * A null orderString or yike becomes an empty string. The arguments are positional, so their
     * order must match GroupBuyV1Payment's constructor.
     */
    fun toDomain(): GroupBuyV1Payment =
        GroupBuyV1Payment(
            paymentNo,
            status,
            paymentMethod,
            orderString.orEmpty(),
            yike?.paymentNo ?: "",
            yike?.checkoutToken ?: ""
        )
}
