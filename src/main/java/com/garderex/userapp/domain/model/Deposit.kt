/*
 * Maps integer status and metal codes to Chinese labels and to a step in the postal report
 * progress list.
 */
package com.garderex.userapp.domain.model

val postalDepositReportSteps: List<String> =
    listOf("待收货", "待检测", "待确认", "待充值", "已完成")

/**
 * Out-of-range codes clamp to the ends: -1 gives step 0 and 9 gives step 4.
 */
fun postalDepositReportStepIndex(status: Int): Int =
    if (status == 5) 1 else status.coerceIn(0, postalDepositReportSteps.lastIndex)

/** metalType：1 黄金 / 2 铂金 / 3 白银 / 4 K金。 */
fun metalTypeLabel(type: Int): String = when (type) {
    1 -> "黄金"
    2 -> "铂金"
    3 -> "白银"
    4 -> "K金"
    else -> ""
}

/**
 * 邮寄存金状态：
 * 0 待签收 / 1 已签收 / 2 待确认 / 3 待充值 / 4 已完成 / 5 检测中。
 */
fun postalDepositStatusLabel(status: Int): String = when (status) {
    0 -> "待签收"
    1 -> "已签收"
    2 -> "待确认"
    3 -> "待充值"
    4 -> "已完成"
    5 -> "检测中"
    else -> "-"
}
