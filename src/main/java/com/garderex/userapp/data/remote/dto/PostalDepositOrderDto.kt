package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 邮寄寄存订单DTO
 */
@Serializable
data class PostalDepositOrderDto(
    val id: Long? = null,
    val orderNo: String? = null,
    val status: Int? = null,
    val expressImage: String? = null,
    val goldMaterials: List<MetalInfoDto>? = null,
    val goldBalances: List<GoldBalanceDetailDto>? = null,
    val inspectionImage: String? = null,
    val inspectionVideo: String? = null,
    val inspectorNickname: String? = null,
    val inspectionTime: String? = null,
    val createTime: String? = null,
    @Serializable(with = com.garderex.userapp.core.network.FlexibleStringSerializer::class)
    val postage: String = "0"
)
