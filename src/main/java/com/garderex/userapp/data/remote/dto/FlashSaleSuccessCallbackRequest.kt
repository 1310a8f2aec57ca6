package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

// ==================== 闪购成功请求参数 ====================

@Serializable
data class FlashSaleSuccessCallbackRequest(
    val orderNo: String,
    val payType: String,
    val mark: String = ""  // 备注
)
