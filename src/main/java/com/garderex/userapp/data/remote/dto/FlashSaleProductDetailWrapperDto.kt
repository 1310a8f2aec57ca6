/*
 * Decoded flash-sale product detail payload that groups the product, its attributes, keyed
 * attribute values and user or status flags.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so keys absent from the JSON decode without error, and callers
 * must null-check each field.
 */
@Serializable
data class FlashSaleProductDetailWrapperDto(
    val productAttr: List<FlashSaleProductAttrDto>? = null,
    val productValue: Map<String, FlashSaleAttrValueDto>? = null,
    val storeSeckillProduct: FlashSaleProductDetailDto? = null,
    val userCollect: Boolean? = null,
    val priceName: String? = null,
    val productStatus: String? = null
)
