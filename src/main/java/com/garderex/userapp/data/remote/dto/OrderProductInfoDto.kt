package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 订单商品信息：`id` + 显示名/价/图。
 * `storeName` 与 `storeNameSnake` 分别对应 `storeName` 与 `store_name` 两种键名。
 */
@Serializable
data class OrderProductInfoDto(
    val id: Long = 0,
    val storeName: String? = null,
    @SerialName("store_name") val storeNameSnake: String? = null,
    val image: String? = null,
    @Serializable(with = com.garderex.userapp.core.network.FlexibleStringOrNullSerializer::class)
    @SerialName("price") val price: String? = null,
)
