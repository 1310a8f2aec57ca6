package com.garderex.userapp.domain.model

/** 收益记录 */
data class PromoterIncome(
    val remark: String,
    val amount: String,
    val balance: String,
    val type: Int,
    val createTime: String
)
