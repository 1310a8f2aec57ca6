/*
 * Decodes one automated order, reading price, weight and createTime through
 * FlexibleStringOrNullSerializer into nullable strings.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Omitted fields take their defaults, so a missing metalType becomes 1 and a missing status
 * becomes 3.
 */
@Serializable
data class AutomatedOrderDto(
    val id: Long = 0,
    val metalType: Int = 1,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val price: String? = null,       // 报价
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val weight: String? = null,
    val status: Int = 3,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val createTime: String? = null,
)
