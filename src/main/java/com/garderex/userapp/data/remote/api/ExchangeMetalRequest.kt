package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

/** 兑换贵金属请求 */
@Serializable
internal data class ExchangeMetalRequest(
    val weight: String,
    val metalType: Int,
    val rmbNeedPrice: String? = null,
    val payPassword: String? = null
)
