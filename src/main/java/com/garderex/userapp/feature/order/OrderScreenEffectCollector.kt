/*
 * Collects order-screen effects from a flow and maps each onto shared Compose state: the receipt
 * progress flag, the order to review after receipt, and a snackbar message. Cashier-launch effects
 * open the cashier and report whether it launched back to the view model as an event.
 */
package com.garderex.userapp.feature.order

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.domain.model.Order

import kotlinx.coroutines.flow.FlowCollector

/** 副作用收集 */
internal class OrderScreenEffectCollector(
    private val viewModel: OrderViewModel,
    private val yikeCashierLauncher: YikeCashierLauncher,
    private val receiptSubmitting: MutableState<Boolean>,
    private val pendingReceipt: MutableState<Order?>,
    private val receiptReviewOrder: MutableState<Order?>,
    private val snackbarMessage: MutableState<String?>
) : FlowCollector<OrderEffect> {
    override suspend fun emit(effect: OrderEffect) {
        // Stays null for effects that carry no message, so the final assignment clears any earlier
        // snackbar text.
        var snackbarValue: String? = null
        when (effect) {
            is OrderEffect.ShowError -> {
                receiptSubmitting.value = false
                snackbarValue = effect.message
            }
            is OrderEffect.PaymentSuccess -> snackbarValue = "支付成功！订单号：${effect.orderNo}"
            is OrderEffect.PaymentCancelled -> snackbarValue = "支付已取消，可在支付时限内重试"
            is OrderEffect.ReceiptConfirmed -> {
                receiptSubmitting.value = false
                val order = pendingReceipt.value
                // The pending order moves to review only if its number matches the confirmed one;
                // otherwise review is cleared, and pending is reset either way.
                receiptReviewOrder.value = order?.takeIf { it.orderNo == effect.orderNo }
                pendingReceipt.value = null
            }
            is OrderEffect.RefundSuccess -> snackbarValue = "退款申请已提交，请等待审核"
            is OrderEffect.LaunchYikeCashier -> {
                val launched = yikeCashierLauncher.openCashier(
                    effect.method,
                    effect.paymentNo,
                    effect.checkoutToken
                )
                viewModel.sendEvent(OrderEvent.YikeCashierLaunchResult(launched))
            }
        }
        snackbarMessage.value = snackbarValue
    }
}
