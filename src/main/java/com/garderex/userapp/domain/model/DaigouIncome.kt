package com.garderex.userapp.domain.model

/**
 * 代购收益一行记录。
 * @param incomeTypeDesc 收益类型描述
 * @param orderId 订单号
 * @param amount 金额（字符串）
 * @param status 状态枚举值
 * @param statusDesc 状态中文名
 * @param commissionRate 佣金率（如 "0.05"）
 * @param createTime 创建时间
 */
data class DaigouIncome(
    val incomeTypeDesc: String,
    val orderId: String,
    val amount: String,
    val status: Int,
    val statusDesc: String,
    val commissionRate: String,
    val createTime: String
)
