package com.garderex.userapp.domain.model

/** 退款详情。 */
data class RefundDetail(
    val orderId: String,
    val reason: String,
    val status: String,
    val images: List<String>,
)
