/*
 * Reports a paid order through the live-room repository, which is fetched from the shared module
 * on every call.
 */
package com.garderex.userapp.ui.navigation

import com.garderex.userapp.core.di.SharedModule
import com.garderex.userapp.core.network.ApiResult

internal class AppNavGraphReportOrderPaid(
    private val sharedModule: SharedModule,
) {
    suspend operator fun invoke(orderId: Long, amount: Long, outTradeNo: String): ApiResult<Unit> {
        // The fourth argument is always an empty string.
        return sharedModule.liveRoomRepository().reportOrderPaid(
            orderId,
            amount,
            outTradeNo,
            "",
        )
    }
}
