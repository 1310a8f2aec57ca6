package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

/** 入账结果：入 balance 的金额及核对状态。 */
data class ReconcileResult(
    val creditToBalance: Money,
    val status: ReconcileStatus,
)
