/*
 * Exposes the order repository's payment-result lookup as a suspend function from order code to
 * result, so callers can hold it as a plain lambda.
 */
package com.garderex.userapp.ui.navigation

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.PaymentResultInfo
import com.garderex.userapp.domain.repository.OrderRepository

internal class AppNavGraphPaymentResultLookup(
    private val orderRepository: OrderRepository,
) : suspend (String) -> ApiResult<PaymentResultInfo> {
    override suspend fun invoke(orderCode: String): ApiResult<PaymentResultInfo> {
        return orderRepository.getPaymentResultInfo(orderCode)
    }
}
