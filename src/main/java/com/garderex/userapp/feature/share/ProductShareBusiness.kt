/*
 * A serializable enum that pairs each product share source with its link host and its share-key
 * identifier. Only MALL has two different values.
 */
package com.garderex.userapp.feature.share

import kotlinx.serialization.Serializable

/**
 * 商品分享的业务来源：linkHost 用于分享链接，shareKey 为分享 key 中的业务标识。
 */
@Serializable
enum class ProductShareBusiness(val linkHost: String, val shareKey: String) {
    /** 普通商城商品分享。 */
    MALL("product", "mall"),

    /** 金条商品分享。 */
    GOLD_BAR("gold-bar", "gold-bar"),

    BEI_MALL("bei-mall", "bei-mall"),

    /** 秒杀商品分享。 */
    FLASH_SALE("flash-sale", "flash-sale"),

    /** 拼团商品分享。 */
    GROUP_BUY("group-buy", "group-buy")
}
