/*
 * Holds one line item from an order's detail response as a kotlinx-serialization data class that
 * is decoded from JSON.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks any key still decodes: productId falls back to
 * 0 rather than null, and the amount and weight fields are read through
 * FlexibleStringOrNullSerializer into nullable strings.
 */
@Serializable
data class OrderDetailItemDto(
    val productId: Long = 0,
    val pricingMode: Int? = null,
    val tempId: Int? = null,
    val productName: String? = null,
    val attrValueId: Long? = null,
    /** 商品配图 */
    val image: String? = null,
    val sku: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val price: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val additionalAmount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val storePrice: String? = null,
    val payNum: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val weight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val totalWeight: String? = null,
    val metalType: Int? = null,
    /** 直播来源：本笔明细对应的直播间 id */
    val liveRoomId: Long? = null,
    /** 直播来源：本笔明细对应的直播间场次 id */
    val liveSessionId: Long? = null
)
