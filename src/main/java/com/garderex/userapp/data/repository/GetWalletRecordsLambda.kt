/*
 * Loads one page of wallet records for the chosen tab using one of three endpoints. Recharge and
 * withdrawal tabs each have their own history call, and every other tab uses the condition-records
 * query. Each branch maps its DTOs with the page number and in-list index passed along. The
 * server's hasMore flag is passed through as it comes.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.domain.model.WalletActivityRecord
import com.garderex.userapp.domain.model.WalletRecordPage
import com.garderex.userapp.domain.model.WalletRecordTab

internal class GetWalletRecordsLambda(
    private val impl: WalletRepositoryImpl,
    private val tab: WalletRecordTab,
    private val page: Int,
    private val pageSize: Int,
    private val userId: Long,
) {
    suspend operator fun invoke(): WalletRecordPage = run {
        if (tab == WalletRecordTab.RECHARGE) {
            val resp = impl.api.getRechargeHistory(page, pageSize)
            WalletRecordPage(
                items = resp.list.mapIndexed { index, dto -> dto.toWalletRecord(page, index) },
                hasMore = resp.hasMore,
            )
        } else if (tab == WalletRecordTab.WITHDRAW) {
            val resp = impl.api.getWithdrawHistory(page, pageSize, userId)
            WalletRecordPage(
                items = resp.list.mapIndexed { index, dto ->
                    val status = when (dto.status) {
                        1 -> "已提现"
                        -1 -> "已退回"
                        else -> "审核中"
                    }
                    // For example, id 0 on page 2 at index 3 with a null createTime produces the
                    // id "withdraw:2:3:".
                    WalletActivityRecord(
                        // Records without a positive server id are keyed by page, position and creation time.
                        key = "withdraw:${dto.id.takeIf { it > 0L } ?: "$page:$index:${dto.createTime.orEmpty()}" }",
                        tab = tab,
                        title = "提现记录",
                        statusMessage = status,
                        status = dto.status,
                        failMessage = dto.failMsg.orEmpty(),
                        amount = dto.extractPrice.orEmpty(),
                        createTime = dto.createTime.orEmpty(),
                        remark = dto.mark.orEmpty(),
                        transferImages = impl.parseImageList(dto.successImage),
                    )
                },
                hasMore = resp.hasMore,
            )
        } else {
            // TRANSACTION queries type 4, and every other tab that reaches this branch uses type
            // 6.
            val type = if (tab == WalletRecordTab.TRANSACTION) 4 else 6
            // Only the four material tabs send an action filter; every other tab passes null.
            val action = when (tab) {
                WalletRecordTab.BUY_MATERIAL -> "buy"
                WalletRecordTab.SELL_MATERIAL -> "sell"
                WalletRecordTab.STORAGE -> "inbound"
                WalletRecordTab.MATERIAL_DEDUCTION -> "outbound"
                else -> null
            }
            // userId is sent for every tab in this branch, and page and pageSize are passed
            // through unchanged.
            val resp = impl.api.getConditionRecords(userId, type, page, pageSize, action)
            WalletRecordPage(
                items = resp.list.mapIndexed { index, dto -> with(impl) { dto.toActivityRecord(tab, page, index) } },
                hasMore = resp.hasMore,
            )
        }
    }
}
