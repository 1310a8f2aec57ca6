/*
 * Maps a serialized group-buy shipping option to its domain model, returning null when the type,
 * name or either fee is invalid.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.GroupBuyV1ShippingOption
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class GroupBuyV1ShippingOptionDto(
    val expressType: Int? = null,
    val name: String? = null,
    val baseFee: JsonElement? = null,
    val shippingFee: JsonElement? = null,
    val cod: Boolean? = null,
) {
    fun toDomain(): GroupBuyV1ShippingOption? {
        // A null, zero or negative express type rejects the whole option.
        val type = expressType?.takeIf { it > 0 } ?: return null
        // Trimming happens before the blank check, so "  " is rejected and " Air " becomes "Air".
        val optionName = name?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val baseFeeText = baseFee.text()
        val shippingFeeText = shippingFee.text()
        val numericFees = listOf(baseFeeText, shippingFeeText)
        // Both fees must parse as finite, non-negative numbers
        return numericFees
            .map { it.toDoubleOrNull() }
            .takeIf { parsed -> parsed.all { it != null && it.isFinite() && it >= 0 } }
            ?.let {
                // The fee strings are passed on unparsed, and a null cod counts as false.
                GroupBuyV1ShippingOption(
                    type,
                    optionName,
                    baseFeeText,
                    shippingFeeText,
                    cod == true,
                )
            }
    }
}
