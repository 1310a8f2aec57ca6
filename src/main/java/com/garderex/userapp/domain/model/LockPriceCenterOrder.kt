/*
 * Flat display record for a lock-price order, with integer codes beside ready-made labels, and
 * times kept as strings.
 */
package com.garderex.userapp.domain.model

/**
 * status is a plain Int, not LockOrderStatus, so nothing ties it to statusText.
 */
data class LockPriceCenterOrder(
    val id: Long,
    val orderNo: String,
    val metalType: Int,
    val metalLabel: String,
    val weightGrams: Double,
    val lockPriceYuan: Double,
    val totalAmountYuan: Double,
    val accumulateType: Int,
    val accumulateLabel: String,
    val status: Int,
    val statusText: String,
    val createTime: String,
    val expireTime: String
)
