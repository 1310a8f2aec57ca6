package com.garderex.userapp.feature.order

/**
 * 商品展示对象（UI层专用）
 *
 * @property image 商品图片URL
 * @property name 商品名称
 * @property spec 商品规格（如："颜色:黑色 尺码:L"）
 * @property price 商品单价
 * @property quantity 商品数量
 * @property isIntegral 是否为积分商品
 */
data class SubmitOrderProductUi(
    val image: String,
    val name: String,
    val spec: String,
    val price: String,
    val quantity: Int,
    val isIntegral: Boolean,
)
