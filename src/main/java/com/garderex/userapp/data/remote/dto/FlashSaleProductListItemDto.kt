/*
 * Holds one flash-sale product list item as decoded by kotlinx.serialization, with nested
 * attribute lists decoded through their own DTO types. Price, original price and weight go through
 * FlexibleStringOrNullSerializer rather than the default String serializer.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes. A missing id
 * becomes 0L, and the other missing fields become null.
 */
@Serializable
data class FlashSaleProductListItemDto(
    val id: Long = 0L,
    val image: String? = null,
    val sliderImage: String? = null,
    val storeName: String? = null,
    val storeInfo: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val price: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val otPrice: String? = null,
    val stock: Int? = null,
    val sales: Int? = null,
    val isSvipBuy: Boolean? = null,
    val goldsType: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val weight: String? = null,
    val seckillStatus: Int? = null,
    val seckillStatusName: String? = null,
    val seckillStartTimeStamp: Long? = null,
    val seckillEndTimeStamp: Long? = null,
    val countdown: Long? = null,
    val attrValue: List<FlashSaleAttrValueDto>? = null,
    val attr: List<FlashSaleProductAttrDto>? = null,
    val productAttr: String? = null,
    val laborCost: String? = null,
    val stockDisplay: String? = null,
)
