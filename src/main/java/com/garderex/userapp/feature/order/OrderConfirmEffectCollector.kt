/*
 * Collects the order-confirm screen's effect flow and turns each effect into a toast, a navigation
 * callback or a payment launch. A payment launch suspends until WeChat, Alipay or the Yike cashier
 * returns. The outcome then goes back to the view model as an event, so each payment runs from the
 * view model to here and back.
 */
package com.garderex.userapp.feature.order

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.WeChatPayment
import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.CheckoutLiveSource

import kotlinx.coroutines.flow.FlowCollector

/**
 * 处理确认订单页的一次性副作用：提示、跳转、拉起支付，并把支付结果回传给 [OrderConfirmViewModel]。
 */
internal class OrderConfirmEffectCollector(
    private val viewModel: OrderConfirmViewModel,
    private val onOpenOrderDetail: (String, Boolean, String) -> Unit,
    private val onPaymentFinished: (String, Boolean, String, Long, Long, List<CheckoutLiveSource>) -> Unit,
    private val onNavigateRecharge: () -> Unit,
    private val alipayPayment: AlipayPayment,
    private val yikeCashierLauncher: YikeCashierLauncher,
    private val toast: MutableState<String?>,
) : FlowCollector<OrderConfirmEffect> {
    override suspend fun emit(effect: OrderConfirmEffect) {
        // OrderCreated calls onPaymentFinished with true and an empty message. OpenOrderDetail
        // passes an empty string when its message is blank. Toast and detail messages go through
        // toSafeUserMessage first.
        when (effect) {
            is OrderConfirmEffect.ShowToast -> toast.value = effect.message.toSafeUserMessage()

            is OrderConfirmEffect.OpenOrderDetail -> onOpenOrderDetail(
                effect.orderNo,
                effect.isBeiMallOrder,
                effect.message
                    .takeIf(String::isNotBlank)
                    ?.toSafeUserMessage()
                    .orEmpty(),
            )

            is OrderConfirmEffect.OrderCreated -> onPaymentFinished(
                effect.orderNo,
                true,
                "",
                effect.liveRoomId,
                effect.liveSessionId,
                effect.liveSources,
            )
            is OrderConfirmEffect.LaunchWeChatPay -> {
                val orderNo = effect.orderNo
                // This suspends until WeChat Pay returns. The order number read above is sent with
                // the outcome so the view model can match the result to its order.
                val outcome = WeChatPayment.pay(effect.request)
                viewModel.sendEvent(OrderConfirmEvent.WeChatPaymentFinished(orderNo, outcome))
            }

            is OrderConfirmEffect.LaunchYikeCashier -> {
                val launchResult = yikeCashierLauncher.openCashier(effect.method, effect.paymentNo, effect.checkoutToken)
                // The event carries only what openCashier returned and no order number, unlike the
                // WeChat and Alipay events.
                viewModel.sendEvent(OrderConfirmEvent.YikeCashierLaunchResult(launchResult))
            }

            is OrderConfirmEffect.LaunchAlipay -> {
                val outcome = alipayPayment.pay(effect.orderInfo)
                viewModel.sendEvent(OrderConfirmEvent.AlipayFinished(effect.orderNo, outcome))
            }

            OrderConfirmEffect.NavigateRecharge -> onNavigateRecharge()
        }
    }
}
