/*
 * Serializable refund request body; several fields are sent under snake_case wire names.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * orderId and reason default to the uni and text values, so both pairs match unless set apart.
 */
@Serializable
data class RefundRequest(
    val id: Long? = null,
    val uni: String,
    val text: String,
    @SerialName("refund_reason_wap_img")
    val reasonImage: String = "",
    @SerialName("refund_reason_wap_explain")
    val explain: String = "",
    @SerialName("refund_express_num")
    val refundExpressNum: String = "",
    @SerialName("order_id")
    val orderId: String = uni,
    val reason: String = text,
    val images: List<String> = emptyList(),
)
