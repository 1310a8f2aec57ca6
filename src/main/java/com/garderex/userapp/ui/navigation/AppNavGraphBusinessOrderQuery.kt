/*
 * Queries a business order through the shared module's payment repository, always using the mall
 * payment scene.
 */
package com.garderex.userapp.ui.navigation

import com.garderex.userapp.core.di.SharedModule
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikeBusinessOrder

internal class AppNavGraphBusinessOrderQuery(
    private val sharedModule: SharedModule,
) {
    /**
     * The scene key sits between the order id and the trade number in the repository call, so keep
     * the arguments in this order.
     */
    suspend operator fun invoke(orderId: String, outTradeNo: String): ApiResult<YikeBusinessOrder> =
        sharedModule.yikePaymentRepository.queryBusinessOrder(
            orderId,
            PaymentSceneKey.MALL,
            outTradeNo,
        )
}
