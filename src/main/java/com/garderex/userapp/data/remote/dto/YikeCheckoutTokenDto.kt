package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 一客 checkout token：支付单号、token 及其过期时间，字段均可缺省。
 */
@Serializable
data class YikeCheckoutTokenDto(
    val paymentNo: String? = null,
    val checkoutToken: String? = null,
    val checkoutTokenExpiresAt: String? = null,
)
