/*
 * Holds one recharge record decoded by kotlinx.serialization; every property has a default, so a
 * missing JSON key yields 0 or null instead of failing.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleBooleanOrIntOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * The price, paid and auditStatus properties decode through custom serializers, not the built-in
 * ones.
 */
@Serializable
data class RechargeRecordDto(
    val id: Long = 0,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val price: String? = null,
    val pinkBatch: String? = null,
    val status: Int = 0,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class)
    val paid: Int? = null,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class)
    val auditStatus: Int? = null,
    val rechargeType: String? = null,
    val createTime: String? = null,
)
