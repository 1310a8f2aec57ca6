/*
 * Cancels an order through the repository only when the order's own shouldAutoCancel rule says it
 * is due, and maps the outcome to an AutoCancelResult. The clock is injected through now, which
 * defaults to currentTimeMillis so tests can fix the time.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.Order
import com.garderex.userapp.domain.model.restorableCoupon
import com.garderex.userapp.domain.model.shouldAutoCancel
import com.garderex.userapp.domain.repository.OrderRepository

class AutoCancelExpiredOrderUseCase(
    private val orderRepository: OrderRepository,
    private val now: () -> Long = ::currentTimeMillis,
) : UseCaseWithParam<Order, AutoCancelResult> {

    override suspend fun invoke(param: Order): AutoCancelResult {
        // The clock is read once, so the due check and the coupon lookup judge the same instant.
        val nowMillis = now()
        if (!shouldAutoCancel(param, nowMillis)) return AutoCancelResult.WithinDeadline
        // Computed before the cancel call, from the order as passed in, but returned only if
        // cancelling succeeds.
        val restorableCoupon = restorableCoupon(param, nowMillis)

        // Server errors keep their own message. Network errors and any other ApiResult variant get
        // fixed fallback messages.
        return when (val response = orderRepository.cancelOrder(param.id)) {
            is ApiResult.Success -> AutoCancelResult.Cancelled(param.orderNo, restorableCoupon)
            is ApiResult.Error -> AutoCancelResult.Failure(response.message)
            is ApiResult.NetworkError -> AutoCancelResult.Failure("网络异常，订单取消失败")
            else -> AutoCancelResult.Failure("订单取消失败，请稍后重试")
        }
    }
}
