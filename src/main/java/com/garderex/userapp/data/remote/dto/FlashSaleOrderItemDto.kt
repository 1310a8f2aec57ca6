package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 秒杀订单列表项。 */
@Serializable
data class FlashSaleOrderItemDto(
    val id: Long? = null,
    @Serializable(FlexibleStringOrNullSerializer::class)
    val orderId: String? = null,
    @Serializable(FlexibleStringOrNullSerializer::class)
    val orderNo: String? = null,
    // 蛇形命名的 order_no 字段
    @SerialName("order_no") @Serializable(FlexibleStringOrNullSerializer::class) val orderNoSnake: String? = null,
    val prodOrderNo: String? = null,
    val status: Int? = null,
    val statusStr: String? = null,
    val productName: String? = null,
    val orderInfoList: List<FlashSaleOrderDetailDto>? = null,
    val userAddress: String? = null,
    val realName: String? = null,
    val userPhone: String? = null,
    val payTime: String? = null,
    @Serializable(FlexibleStringOrNullSerializer::class)
    val deliveryId: String? = null,
    val mark: String? = null,
    val storeName: String? = null,
    val image: String? = null,
    @Serializable(FlexibleStringOrNullSerializer::class)
    val payFee: String? = null,
    @Serializable(FlexibleStringOrNullSerializer::class)
    val payPrice: String? = null,
    @Serializable(FlexibleStringOrNullSerializer::class)
    val totalPrice: String? = null,
    @Serializable(FlexibleStringOrNullSerializer::class)
    val totalAdditionalAmount: String? = null,
    @Serializable(FlexibleStringOrNullSerializer::class)
    val freightPrice: String? = null,
    @Serializable(FlexibleStringOrNullSerializer::class)
    val weight: String? = null,
    @Serializable(FlexibleStringOrNullSerializer::class)
    val totalWeight: String? = null,
    val createTime: String? = null
)
