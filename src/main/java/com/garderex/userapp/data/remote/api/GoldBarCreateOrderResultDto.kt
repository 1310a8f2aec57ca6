package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

/** 实体金下单返回 */
@Serializable
data class GoldBarCreateOrderResultDto(
    val orderNo: String? = null,
    val status: Boolean? = null,
    val alipayRequest: String? = null,
)
