/*
 * Maps one recharge record to a recharge-tab wallet row, deriving success, a direction sign,
 * status text and whether it can be revoked.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.RechargeRecordDto
import com.garderex.userapp.domain.model.WalletActivityRecord
import com.garderex.userapp.domain.model.WalletRecordTab
import com.garderex.userapp.domain.model.rechargeStatusMessage

fun RechargeRecordDto.toWalletRecord(page: Int, index: Int): WalletActivityRecord {
    // Success needs paid equal to 1, or status 1 for the two listed types; for example,
    // alipay_app_v2 with paid 0 and status 1 counts as success.
    val success = paid == 1 || (rechargeType in setOf("yike_v1", "alipay_app_v2") && status == 1)
    // Ids of 0 or less fall back to page, position and create time, e.g. page 2, index 5 gives
    // "2:5:" plus the time.
    val stableId = id.takeIf { it > 0L } ?: "$page:$index:${createTime.orEmpty()}"
    return WalletActivityRecord(
        key = "recharge:$stableId",
        tab = WalletRecordTab.RECHARGE,
        title = when (rechargeType) {
            "bank_transfer" -> "银行卡"
            "wechat_transfer" -> "微信"
            else -> "支付宝"
        },
        status = when {
            // Success always wins, so auditStatus 2 gives -1 only for unsuccessful records.
            success -> 1
            auditStatus == 2 -> -1
            else -> 0
        },
        statusMessage = rechargeStatusMessage(success, auditStatus, rechargeType, status),
        amount = price.orEmpty(),
        createTime = createTime.orEmpty(),
        isRequestedRechargeAmount = rechargeType in setOf("bank_transfer", "alipay_transfer", "wechat_transfer")
    )
}
