/*
 * Pages backward through history 50 messages at a time, up to 20 pages, until
 * syncCustomerServiceSession reports the session state; customerServiceSessionHistoryScanned ends
 * true unless an error other than cancellation stops the scan.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.util.AppLog

import kotlinx.coroutines.CancellationException

internal suspend fun ChatViewModel.recoverCustomerServiceSessionJob(initialCursor: Long) {
    var cursor = initialCursor
    var complete = false
    try {
        repeat(20) {
            val items = imClient.history(currentState.target, beforeTimestamp = cursor, limit = 50)
            if (syncCustomerServiceSession(items)) {
                complete = true
                return
            }
            val oldest = items.minOfOrNull { it.timestamp }
            // A short or empty page, or an oldest timestamp not below the cursor, means nothing
            // older remains; the last check stops the loop from refetching the same page.
            if (items.size < 50 || oldest == null || oldest >= cursor) {
                complete = true
                return
            }
            cursor = oldest
        }
        complete = true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        AppLog.e("CustomerService", "客服接入状态历史恢复失败", error)
    } finally {
        // 仅在历史扫描结束（找到会话状态或已无更早消息）时标记为已扫描
        customerServiceSessionHistoryScanned = complete
    }
}
