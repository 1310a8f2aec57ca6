/*
 * Carries out one-shot effects from the group-buy screen logic. Navigation and sheet effects call
 * the latest callbacks held in Compose State objects, messages show a snackbar, and SubmitPayment
 * is turned back into a Pay event. OpenPayment starts either a direct Alipay payment or the Yike
 * cashier, reports failures as snackbar text, and always ends by sending a Query event.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.domain.model.YikePaymentMethod
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class GroupBuyV1EffectCollector(
    private val send: (GroupBuyV1Event) -> Unit,
    private val snackbar: SnackbarHostState,
    private val alipayPayment: AlipayPayment,
    private val cashier: YikeCashierLauncher,
    private val currentBack: State<() -> Unit>,
    private val currentLogin: State<() -> Unit>,
    private val currentIdentity: State<() -> Unit>,
    private val openQuantitySheet: State<() -> Unit>,
    private val openPayPasswordSheet: State<() -> Unit>,
) : FlowCollector<GroupBuyV1Effect> {
    override suspend fun emit(value: GroupBuyV1Effect) {
        when (value) {
            GroupBuyV1Effect.Back -> {
                // Reading .value at emit time runs the most recent callback, not the one present
                // when the collector was built.
                currentBack.value()
                return
            }

            GroupBuyV1Effect.Login -> {
                currentLogin.value()
                return
            }

            GroupBuyV1Effect.IdentityVerification -> {
                currentIdentity.value()
                return
            }

            GroupBuyV1Effect.ShowQuantity -> {
                openQuantitySheet.value()
                return
            }

            GroupBuyV1Effect.RequestPayPassword -> {
                openPayPasswordSheet.value()
                return
            }

            GroupBuyV1Effect.SubmitPayment -> {
                send(GroupBuyV1Event.Pay())
                return
            }

            is GroupBuyV1Effect.Message -> {
                // showSnackbar suspends until the message is dismissed, so later effects wait
                // behind it.
                snackbar.showSnackbar(value.text)
                return
            }

            is GroupBuyV1Effect.OpenPayment -> Unit
        }
        // Only OpenPayment reaches this point, because every other branch returns.
        try {
            val payment = value.payment
            if (payment.method == "ALIPAY_DIRECT") {
                alipayPayment.pay(payment.orderString)
            } else if (payment.method.startsWith("YIKE_")) {
                // Any YIKE_ method except YIKE_WECHAT maps to ALIPAY. A method that is neither
                // ALIPAY_DIRECT nor YIKE_-prefixed opens nothing but still triggers the query.
                val method = if (payment.method == "YIKE_WECHAT") {
                    YikePaymentMethod.WECHAT
                } else {
                    YikePaymentMethod.ALIPAY
                }
                val opened = cashier.openCashier(
                    method,
                    payment.yikeNo,
                    payment.checkoutToken,
                )
                // A cashier that fails to open shows a hint instead of throwing, and the query
                // below still runs.
                if (!opened) {
                    snackbar.showSnackbar("收银台未打开，请查询支付状态")
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so the catch below does not swallow cancellation of the collecting
            // coroutine, which would also send Query after cancellation.
            throw error
        } catch (error: Exception) {
            snackbar.showSnackbar("支付结果未确认，请查询订单")
        }
        // Refresh the order state whatever the payment outcome was
        send(GroupBuyV1Event.Query())
    }
}
