package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 预下单请求体
 */
@Serializable
data class PreOrderRequest(
    /** 商城类型 */
    val mallType: Int = 0,
    /** 预订单类型 */
    val preOrderType: String,
    /** 直播间ID */
    val liveRoomId: Long? = null,
    /** 直播场次ID */
    val liveSessionId: Long? = null,
    /** 订单明细列表 */
    val orderDetails: List<PreOrderDetailDto>
)
