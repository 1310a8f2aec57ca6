package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 回收订单寄送提交请求：订单号与物流单号必填，优惠券可选。
 */
@Serializable
data class RecycleExpressRequest(
    val orderNo: String,
    val expressNo: String,
    val couponId: Int? = null
)
