package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * SKU 规格值。
 */
@Serializable
data class FlashSaleAttrValueDto(
    val id: Long = 0,
    val productId: Long? = null,
    val suk: String? = null,
    val stock: Int? = null,
    val sales: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val price: String? = null,
    val image: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val weight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val additionalAmount: String? = null,
    // 注意：后端是 `otPrice`（大写 P），不是 `otprice`。
    @Serializable(with = FlexibleStringOrNullSerializer::class) val otPrice: String? = null,
    val quota: Int? = null,
    val quotaShow: Int? = null,
    val attrValue: String? = null,
    val minPrice: String? = null,
    val barCode: String? = null,
)
