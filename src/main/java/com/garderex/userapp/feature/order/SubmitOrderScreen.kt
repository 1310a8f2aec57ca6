/*
 * Renders the order confirmation screen from the view model's UI state and reacts to its one-shot
 * effects. Payment results first report to the alipayPayment consult hooks, then hand off to the
 * success or order-detail callback. Cashier launches use alipayPayment.activity, and a failed
 * start shows a toast. The toast is local state that a second effect clears. The content is
 * wrapped in a design scale chosen by whether the order's mallType is 1.
 */
package com.garderex.userapp.feature.order

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.domain.model.CheckoutLiveSource
import kotlinx.coroutines.delay

private const val BEI_MALL_SUBMIT_DESIGN_WIDTH = 390f

private val PageBg = AppColors.background
private val CardBg = AppColors.surface
private val Gold = AppColors.actionGold
private val GoldText = AppColors.textGold
private val PriceRed = AppColors.price
private val TextDark = AppColors.textPrimary
private val TextGray = AppColors.textSecondary
private val TextWeak = AppColors.textHint
private val Outline = Color(0xFF9CA3AF)
private val RemarkBg = Color(0xFFF9F9FB)
private val FooterDivider = AppColors.divider

@Composable
fun OrderConfirmScreen(
    viewModel: OrderConfirmViewModel,
    alipayPayment: AlipayPayment,
    yikeCashierLauncher: YikeCashierLauncher = YikeCashierLauncher(),
    onBack: () -> Unit = {},
    onSelectAddress: () -> Unit = {},
    onPaymentFinished: (String, Boolean, String, Long, Long, List<CheckoutLiveSource>) -> Unit = { _, _, _, _, _, _ -> },
    onNavigateRecharge: () -> Unit = {},
    onOpenOrderDetail: (String, Boolean, String) -> Unit = { _, _, _ -> },
) {
    // Collection only runs while the lifecycle is at least STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    var toast by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the effect stream is collected once for as long as the screen is in
    // composition and is not restarted on recomposition.
    LaunchedEffect(Unit) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is OrderConfirmEffect.Toast -> toast = effect.message
                is OrderConfirmEffect.PaymentResult -> {
                    // On success, consultSuccess runs before navigation, which receives the
                    // livestream and theme ids from the effect's own confirm together with its
                    // carts.
                    if (effect.success) {
                        alipayPayment.consultSuccess()
                        onPaymentFinished(
                            effect.orderNo,
                            effect.needShipping,
                            effect.mallType,
                            effect.confirm.livestreamId,
                            effect.confirm.themeId,
                            effect.carts,
                        )
                    } else {
                        // A failed payment still opens the order detail by order number, so the
                        // unpaid order stays reachable.
                        alipayPayment.consultFailed()
                        onOpenOrderDetail(
                            effect.orderNo,
                            effect.needShipping,
                            effect.mallType,
                        )
                    }
                }
                is OrderConfirmEffect.PaymentCompleted -> alipayPayment.consultSuccess()
                is OrderConfirmEffect.StartYiKePay -> {
                    val started = yikeCashierLauncher.startConsultPay(
                        activity = alipayPayment.activity,
                        tenantId = effect.tenantId,
                        tradeNo = effect.tradeNo,
                        channel = effect.channel,
                    )
                    // A false return means the cashier never opened, so the consult flow is marked
                    // failed as well as showing the toast.
                    if (!started) {
                        toast = "启动支付失败"
                        alipayPayment.consultFailed()
                    }
                }
                is OrderConfirmEffect.StartRecharge -> {
                    val started = yikeCashierLauncher.startRecharge(alipayPayment.activity, effect.channel)
                    // Navigation to recharge happens only when the launcher reports that it
                    // started.
                    if (started) onNavigateRecharge() else toast = "启动支付失败"
                }
                else -> Unit
            }
        }
    }
    // Hides the toast again 1.8 s after it is shown.
    LaunchedEffect(toast) {
        // Keyed on the message, so a second toast arriving 1 s into the first cancels the old
        // timer and stays a full 1.8 s; the relaunch caused by the reset to null does nothing.
        if (toast != null) {
            delay(1_800)
            toast = null
        }
    }

    // confirm is null until loaded, and then isMallPage is false.
    val confirm = state.confirm
    val isMallPage = confirm?.mallType == 1

    OrderConfirmDesignScale(isMall = isMallPage) {
        OrderConfirmContent(
            model = viewModel,
            onBack = onBack,
            confirm = confirm,
            state = state,
            onSelectAddress = onSelectAddress,
            toast = toast,
        )
    }
}
