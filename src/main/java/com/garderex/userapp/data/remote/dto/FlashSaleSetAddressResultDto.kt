package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

// ==================== 闪购返回数据 ====================

@Serializable
data class FlashSaleSetAddressResultDto(
    val orderInfoVo: FlashSaleOrderInfoDto? = null
)
