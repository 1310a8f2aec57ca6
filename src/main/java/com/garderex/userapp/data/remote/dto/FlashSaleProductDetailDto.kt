/*
 * Holds one flash sale product's details as decoded from JSON by kotlinx.serialization, with
 * price, otPrice and weight decoded through FlexibleStringOrNullSerializer rather than the default
 * String serializer.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a response that omits any key still decodes: id falls back to 0
 * and everything else to null.
 */
@Serializable
data class FlashSaleProductDetailDto(
    val id: Long = 0,
    val image: String? = null,
    val sliderImage: String? = null,
    val storeName: String? = null,
    val storeInfo: String? = null,
    val content: String? = null,
    val videoLink: String? = null,
    @Serializable(FlexibleStringOrNullSerializer::class) val price: String? = null,
    @Serializable(FlexibleStringOrNullSerializer::class)
    val otPrice: String? = null,
    val stock: Int? = null,
    val isSvipBuy: Boolean? = null,
    val goldsType: Int? = null,
    @Serializable(FlexibleStringOrNullSerializer::class)
    val weight: String? = null,
    val seckillStatus: Int? = null,
    val seckillStatusName: String? = null,
    val seckillStartTimeStamp: Long? = null,
    val seckillEndTimeStamp: Long? = null,
    val countdown: Long? = null,
    val attrValue: List<FlashSaleAttrValueDto>? = null,
    val attr: List<FlashSaleProductAttrDto>? = null,
    val stockDisplay: String? = null
)
