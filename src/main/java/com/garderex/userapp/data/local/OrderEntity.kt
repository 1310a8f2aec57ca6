package com.garderex.userapp.data.local

/**
 * 订单摘要缓存行；payDeadlineMs 为订单的付款截止时间（epoch ms）。
 */
data class OrderEntity(
    val orderNo: String,
    val status: String,
    val totalFen: Long,
    val payDeadlineMs: Long,
    val createdAtMs: Long,
    val lastAccessedAtMs: Long,
)
