/*
 * Immutable value describing a flash sale product, with its stock, seckill time window and
 * attribute variants.
 */
package com.garderex.userapp.domain.model

/**
 * videoLink and originalPrice may be null; storeInfo, stockDisplay and sales default to empty or
 * zero when omitted.
 */
data class FlashSaleProduct(
    val id: Long,
    val storeName: String,
    val image: String,
    val sliderImages: List<String>,
    val stock: Int,
    val isSvipBuy: Boolean,
    val goldsType: Int,
    val content: String,
    val videoLink: String?,
    val seckillEndTimeStamp: Long,
    val seckillStartTimeStamp: Long,
    val seckillStatusName: String,
    val attrValues: List<FlashSaleAttrValue>,
    val productAttr: List<FlashSaleAttrDef>,
    val productValue: Map<String, FlashSaleAttrValue>,
    val storeInfo: String = "",
    val stockDisplay: String = "",
    val originalPrice: Double? = null,
    val sales: Int = 0,
)
