/*
 * Decodes a user's cash balance from two optional string fields and exposes one combined value.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

@Serializable
data class UserBalanceDto(
    /** 现金余额（元），优先于 balance。 */
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val nowMoney: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val balance: String? = null,
) {
    /**
     * Uses balance only when nowMoney is null; if both are null, the result is null.
     */
    val cashYuan: String?
        get() = nowMoney ?: balance
}
