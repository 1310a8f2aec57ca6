/*
 * Decodes one promoter income entry; missing JSON keys fall back to null defaults.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * amount and balance use FlexibleStringOrNullSerializer instead of the default String serializer.
 */
@Serializable
data class PromoterIncomeDto(
    val remark: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val amount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val balance: String? = null,
    val type: Int? = null,
    val createTime: String? = null,
)
