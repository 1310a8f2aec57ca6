package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

/** 购物车锁价请求 */
@Serializable
data class GoldBarLockPriceRequest(
    val cartIds: List<Long>,
    val deliveryType: Int,
)
