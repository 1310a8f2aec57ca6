/*
 * Pays an order in two stages: the repository supplies an order string for the Alipay SDK, and a
 * success or processing reply is then confirmed by polling the backend. Failures from either stage
 * become PayOrderResult values.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.domain.model.MallPaymentQueryChannel
import com.garderex.userapp.domain.repository.OrderRepository
import kotlinx.coroutines.delay

class PayOrderUseCase(
    private val orderRepository: OrderRepository,
    private val alipayPayment: AlipayPayment,
) : UseCaseWithParam<PayOrderUseCase.Params, PayOrderResult> {

    data class Params(
        val orderNo: String,
        val payChannel: String = "alipay",
    )

    override suspend operator fun invoke(param: Params): PayOrderResult {
        val payPayload = orderRepository.requestPayment(param.orderNo, param.payChannel)
        /**
         * Only Success yields the order string; any other result returns an Error before the SDK
         * is called.
         */
        val orderString = when (payPayload) {
            is ApiResult.Success -> payPayload.data
            is ApiResult.Error -> return PayOrderResult.Error(payPayload.message)
            is ApiResult.NetworkError -> return PayOrderResult.Error("网络异常，发起支付失败")
            else -> return PayOrderResult.Error("发起支付失败，请稍后重试")
        }

        /**
         * Processing is still confirmed against the backend, since only the query decides whether
         * payment went through.
         */
        return when (val sdkResult = alipayPayment.pay(orderString)) {
            is AlipayResult.Success,
            AlipayResult.Processing,
            -> confirmPayment(param.orderNo)

            is AlipayResult.Cancelled -> PayOrderResult.Cancelled

            is AlipayResult.Failure -> PayOrderResult.Failure(
                code = sdkResult.code,
                message = sdkResult.message,
            )
        }
    }

    // Polls the backend for the payment state; an error only counts on the last attempt.
    private suspend fun confirmPayment(orderNo: String): PayOrderResult {
        // Three attempts, 800 ms apart and none before the first, add about 1.6 s of waiting at
        // most; a false flag keeps polling.
        repeat(QUERY_ATTEMPTS) { attempt ->
            if (attempt > 0) delay(QUERY_INTERVAL_MS)
            when (val result = orderRepository.queryPayResult(orderNo, MallPaymentQueryChannel.ALIPAY)) {
                is ApiResult.Success -> if (result.data) return PayOrderResult.Success(orderNo)
                is ApiResult.Error -> if (attempt == QUERY_ATTEMPTS - 1) {
                    return PayOrderResult.Error(result.message)
                }
                else -> Unit
            }
        }
        // Reached when no query confirmed payment and the last one was not an Error, so the
        // payment stays unconfirmed rather than failed.
        return PayOrderResult.Failure(
            code = "payment_unconfirmed",
            message = "支付结果尚未确认，请稍后在订单中查看",
        )
    }

    private companion object {
        const val QUERY_ATTEMPTS = 3
        const val QUERY_INTERVAL_MS = 800L
    }
}
