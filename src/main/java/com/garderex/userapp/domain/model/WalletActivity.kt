/*
 * Maps a recharge to a display label. Paid wins first. The two listed recharge types then follow
 * status, where null or unknown means processing. All other cases follow auditStatus.
 */
package com.garderex.userapp.domain.model

fun rechargeStatusMessage(
    paid: Boolean,
    auditStatus: Int?,
    rechargeType: String? = null,
    status: Int? = null
): String = when {
    paid -> "充值成功"
    rechargeType in setOf("yike_v1", "alipay_app_v2") -> when (status) {
        1 -> "充值成功"
        2 -> "已关闭"
        else -> "支付处理中"
    }
    auditStatus == 2 -> "充值驳回"
    else -> "审核中"
}
