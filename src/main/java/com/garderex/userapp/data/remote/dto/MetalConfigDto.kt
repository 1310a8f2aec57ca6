package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * 贵金属类型配置 DTO。
 */
@Serializable
data class MetalConfigDto(
    val metalType: String = "",
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val svipDiscountPerGram: String? = null,
    val displayName: String? = null,
    val agreementCode: String? = null,
    val esignAgreementId: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val feePerGram: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val minimumWithdrawalWeight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val minirecycleWeight: String? = null
)
