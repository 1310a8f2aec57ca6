package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 创建提取申请请求
 */
@Serializable
data class CreateWithdrawRequest(
    val metalType: Int,
    val weight: String,
    val fulfillmentType: String
)
