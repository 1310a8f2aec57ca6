package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * 累金兑换DTO
 */
@Serializable
data class AccumulateGoldRewardDto(
    val id: Int = 0,
    val rewardName: String? = null,                                                   // 兑换名称
    val rewardType: Int = 0,                                                          // 兑换类型
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val rewardQuantity: String? = null,                                               // 兑换数量（支持数字和字符串）
    val rewardUnit: String? = null,                                                   // 单位
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val requiredGrams: String? = null,                                                // 所需克数（支持数字和字符串）
    val requiredTimes: Int? = null,                                                   // 所需次数
    val canExchange: Int = 0,                                                         // 是否可以兑换
    val description: String? = null,                                                  // 兑换描述
    val imageUrl: String? = null                                                      // 奖励图片 URL（可选）
)
