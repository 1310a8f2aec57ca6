package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 托管账户余额 */
@Serializable
data class AutomatedBalanceDto(
    @SerialName("au-weight")
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val auWeight: String? = null,
    @SerialName("pt-weight")
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val ptWeight: String? = null,
    @SerialName("ag-weight")
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val agWeight: String? = null,
    @SerialName("now-money")
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val nowMoney: String? = null
)
