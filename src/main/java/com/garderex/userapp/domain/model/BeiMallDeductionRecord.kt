/*
 * One deduction entry: integralCount is an Int, deductionAmount and createTime are strings, and
 * valid is a flag.
 */
package com.garderex.userapp.domain.model

data class BeiMallDeductionRecord(
    val id: Long,
    val scene: String,
    val orderNo: String,
    val integralCount: Int,
    val deductionAmount: String,
    val createTime: String,
    val valid: Boolean
)
