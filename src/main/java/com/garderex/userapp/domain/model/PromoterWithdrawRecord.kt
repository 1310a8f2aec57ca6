/*
 * Holds one promoter withdrawal entry: amount, status code, creation and audit times, and
 * rejection reason.
 */
package com.garderex.userapp.domain.model

data class PromoterWithdrawRecord(
    val amount: String,
    val status: Int,
    val createTime: String,
    val auditTime: String,
    val rejectReason: String,
)
