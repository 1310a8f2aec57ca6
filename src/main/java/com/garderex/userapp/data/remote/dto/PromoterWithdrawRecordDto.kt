/*
 * Describes one promoter withdrawal record decoded from a remote JSON payload with
 * kotlinx.serialization.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so keys missing from the payload still decode.
 */
@Serializable
data class PromoterWithdrawRecordDto(
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val amount: String? = null,
    val status: Int? = null,
    val createTime: String? = null,
    val auditTime: String? = null,
    val rejectReason: String? = null,
)
