/*
 * Carries an order's payment result; payType defaults to empty when not supplied.
 */
package com.garderex.userapp.domain.model

data class PaymentResultInfo(
    val orderNo: String,
    val createTime: String,
    val payMethod: String,
    val payAmount: String,
    val isPaid: Boolean,
    val mallType: Int,
    val payType: String = "",
)
