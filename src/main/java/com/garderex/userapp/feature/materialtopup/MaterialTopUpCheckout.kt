package com.garderex.userapp.feature.materialtopup

/**
 * 作用：承载余料补充结账参数：订单号、金属类型与用户 ID。
 */
public data class MaterialTopUpCheckout(
    val orderNo: String,
    val metalType: Int,
    val userId: Long,
)
