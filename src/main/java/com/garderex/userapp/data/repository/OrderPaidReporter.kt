/*
 * Holds a paid-order report for a room as a suspend function that sends it to the API on invoke.
 */
package com.garderex.userapp.data.repository

internal class OrderPaidReporter(
    private val repo: LiveRoomRepositoryImpl,
    private val roomId: Long,
    private val roomSessionId: Long?,
    private val orderNo: String,
    private val token: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        repo.api.reportOrderPaid(
            roomId = roomId,
            roomSessionId = roomSessionId,
            orderNo = orderNo,
            liveToken = token,
        )
    }
}
