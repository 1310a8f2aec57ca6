/*
 * Runs one gold-bar instant payment in order: the repository creates an order, its orderInfo goes
 * to the Alipay client, and then the repository is polled for server confirmation. Each stage can
 * end the call early, and every exit becomes a GoldBarInstantPayResult instead of an ApiResult or
 * AlipayResult.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.domain.repository.GoldBarPayRepository

import kotlinx.coroutines.delay

/**
 * 金条即付编排:
 * 1. createInstantPayOrder
 * 2. 取回 orderInfo → 调 alipayPayment
 * 3. 支付宝返回 Success / Processing → 轮询 confirmPay(≤3 次,间隔约 2s)
 * 4. 返回统一结果。
 */
class GoldBarInstantPayUseCase(
    private val repository: GoldBarPayRepository,
    private val alipayPayment: AlipayPayment,
) {
    suspend operator fun invoke(params: Map<String, String>): GoldBarInstantPayResult {
        val created = repository.createInstantPayOrder(params)
        when (created) {
            is ApiResult.Success -> Unit
            is ApiResult.Error -> return GoldBarInstantPayResult.Error(created.message)
            is ApiResult.NetworkError -> return GoldBarInstantPayResult.Error("网络异常，发起支付失败")
            else -> return GoldBarInstantPayResult.Error("发起支付失败，请稍后重试")
        }
        // Reached only on Success, because every other branch returns, so data is the created
        // order.
        val order = created.data
        // Success and Processing both go to server confirmation instead of being taken as final;
        // cancellation and failure end the call without polling.
        return when (val ali = alipayPayment.pay(order.orderInfo)) {
            is AlipayResult.Success, AlipayResult.Processing -> pollConfirmPay(order.orderNo, "alipay")
            is AlipayResult.Cancelled -> GoldBarInstantPayResult.Cancelled
            is AlipayResult.Failure -> GoldBarInstantPayResult.Failure(ali.code, ali.message)
        }
    }

    /** 支付确认轮询:最多 [MAX_POLL_ATTEMPTS] 次,间隔 [POLL_INTERVAL_MS]。 */
    private suspend fun pollConfirmPay(orderNo: String, payChannel: String): GoldBarInstantPayResult {
        // The first attempt is immediate, so three attempts wait through at most two 2 s gaps. For
        // example, false, network error, false gives Timeout after about 4 s.
        repeat(MAX_POLL_ATTEMPTS) { attempt ->
            if (attempt > 0) delay(POLL_INTERVAL_MS)
            when (val confirm = repository.confirmPay(orderNo, payChannel)) {
                is ApiResult.Success -> {
                    // False means not yet confirmed, so the loop goes on to the next attempt.
                    if (confirm.data) return GoldBarInstantPayResult.Success(orderNo)
                }
                is ApiResult.Error -> return GoldBarInstantPayResult.Error(confirm.message)
                else -> Unit // 网络异常继续轮询
            }
        }
        return GoldBarInstantPayResult.Timeout
    }

    companion object {
        private const val MAX_POLL_ATTEMPTS = 3
        private const val POLL_INTERVAL_MS = 2_000L
    }
}
