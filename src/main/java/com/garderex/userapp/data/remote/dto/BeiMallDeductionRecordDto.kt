/*
 * Holds one deduction record decoded with kotlinx.serialization; every field is nullable and
 * defaults to null, so a payload missing any key still decodes.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleBooleanOrIntOrNullSerializer
import com.garderex.userapp.core.network.FlexibleLongOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Only id, orderNo, integralCount, deductionAmount and status go through the custom serializers,
 * while sceneName, scene and createTime use the default String serializer.
 */
@Serializable
data class BeiMallDeductionRecordDto(
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val id: Long? = null,
    val sceneName: String? = null,
    val scene: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val orderNo: String? = null,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class)
    val integralCount: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val deductionAmount: String? = null,
    val createTime: String? = null,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class)
    val status: Int? = null,
)
