/*
 * Asks the order repository whether the payment with this trade number succeeded on the given
 * query channel, and returns the repository's result unchanged.
 */
package com.garderex.userapp.ui.navigation

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.MallPaymentQueryChannel
import com.garderex.userapp.domain.repository.OrderRepository

internal class AppNavGraphPayResultQuery(
    private val orderRepository: OrderRepository,
) {
    suspend operator fun invoke(
        outTradeNo: String,
        channel: MallPaymentQueryChannel,
    ): ApiResult<Boolean> = orderRepository.queryPayResult(
        outTradeNo,
        channel,
    )
}
