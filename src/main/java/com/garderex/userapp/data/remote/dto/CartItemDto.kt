package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 单条购物车。
 *
 * 部分字段同时接收驼峰与下划线两种命名（带 `Snake` 后缀的属性对应下划线键）。
 */
@Serializable
data class CartItemDto(
    val id: Long = 0,
    val pricingMode: Int? = null,
    val productId: Long = 0,
    @SerialName("product_id") val productIdSnake: Long? = null,
    val cartNum: Int? = null,
    @SerialName("cart_num") val cartNumSnake: Int? = null,
    val quantity: Int? = null,
    val number: Int? = null,
    val stock: Int? = null,
    val productInfo: CartProductInfoDto? = null,
    @SerialName("product_info") val productInfoSnake: CartProductInfoDto? = null,
    val attrInfo: CartAttrInfoDto? = null,
    val sbMerchant: CartMerchantDto? = null,
    @SerialName("sb_merchant") val sbMerchantSnake: CartMerchantDto? = null,
    val attrStatus: Boolean? = null,
    val status: Boolean? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val price: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val storePrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    @SerialName("store_price") val storePriceSnake: String? = null,
    val suk: String? = null,
    val storeName: String? = null,
    @SerialName("store_name") val storeNameSnake: String? = null,
    val image: String? = null,
)
