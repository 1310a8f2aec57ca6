/*
 * Holds one group-buy order decoded from JSON by kotlinx.serialization, with its combination,
 * spec, weight, fee and group data. Every property is nullable or has a default, so a payload
 * missing any key still decodes; orderId, image and weightDetails stay as raw JsonElement values
 * for later readers to interpret.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleLongOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Ids and weight or fee amounts go through the flexible serializers instead of the plain ones.
 * productAttr and weightDetails fall back to empty lists when absent, but an explicit JSON null
 * there fails unless the Json instance coerces input values.
 */
@Serializable
data class GroupBuyOrderDto(
    @Serializable(with = FlexibleLongOrNullSerializer::class) val id: Long? = null,
    val orderId: JsonElement? = null,
    @Serializable(with = FlexibleLongOrNullSerializer::class) val combinationId: Long? = null,
    val combinationName: String? = null,
    val image: JsonElement? = null,
    val productAttr: List<GroupBuySelectedAttributeDto> = emptyList(),
    val productAttrValue: GroupBuySpecDto? = null,
    val joinedPeople: Int? = null,
    val people: Int? = null,
    val purchaseQuantity: Int? = null,
    val status: Int? = null,
    val addTime: Long? = null,
    val stopTime: Long? = null,
    val payType: String? = null,
    val earnestPayType: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val earnest: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val defaultWeight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val actualWeight: String? = null,
    val actualWeights: String? = null,
    val weightDetails: List<JsonElement> = emptyList(),
    @Serializable(with = FlexibleStringOrNullSerializer::class) val additionalFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val residualWeight: String? = null,
    val goldType: Int? = null,
    @Serializable(with = FlexibleLongOrNullSerializer::class) val addressId: Long? = null,
    val storePink: GroupBuyPinkDto? = null,
)
