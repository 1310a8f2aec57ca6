package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ---- 提现 ----

@Serializable
data class WithdrawRequest(
    val extractType: String,
    val money: String,
    val amount: String,
    val name: String,
    val bankName: String? = null,
    val bankAddress: String? = null,
    @SerialName("cardum") val cardNumber: String? = null,
    val alipayCode: String? = null,
    val couponId: Long? = null
)
