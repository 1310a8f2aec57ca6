package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.money.Weight

/** 锁价单 */
data class LockPriceOrder(
    val id: Long,
    val orderNo: String,
    val metalCode: Int,
    val lockedPrice: Money,
    val weight: Weight,
    val status: LockOrderStatus,
    val createdAtMs: Long,
    val expiryAtMs: Long,
    val totalAmountYuan: String = "",
    /** 软删除标记（hasActiveOrder 不据此排除） */
    val softDeleted: Boolean = false
)
