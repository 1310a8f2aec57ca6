/*
 * Shows the pickup flow as one screen. It collects the view model's state and shows either the
 * list page or the checkout page. Over that page it can show the pay-password sheet, the fee
 * confirmation dialog, the low-balance dialog and a short toast. One-off effects from the view
 * model start Alipay or Yike cashier payments, and each outcome is sent back to the view model as
 * an event. The toast text and the low-balance flag are kept in this composable, not in the view
 * model's state.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.feature.order.OrderPayPasswordSheet
import kotlinx.coroutines.delay

private val PickupCheckoutBackground = Color(0xFFF9F7F0)
private val PickupThemeGold = AppColors.ThemePrimary
private val PickupDivider = Color(0xFFF5F5F5)
private val PickupTipBackground = Color(0xFFFFF4CC)
private val PickupBackButton = Color(0xFFFFFAED)

@Composable
fun PickupCheckoutScreen(
    viewModel: PickupCheckoutViewModel,
    alipayPayment: AlipayPayment,
    onBack: () -> Unit,
    onNavigateRecharge: () -> Unit = {},
    yikeCashierLauncher: YikeCashierLauncher = YikeCashierLauncher(),
) {
    // Collection follows the lifecycle, so state updates stop while the screen is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val clipboard = LocalClipboardManager.current
    // A non-null value shows the toast. The timed effect below clears it after 1800 ms.
    var message by remember { mutableStateOf<String?>(null) }
    // Only the ShowBalanceInsufficient effect sets this flag, and only the dialog's own callbacks
    // clear it.
    var showBalanceInsufficient by remember { mutableStateOf(false) }

    // Handles one-off effects emitted by the view model.
    LaunchedEffect(viewModel) {
        // Keyed on the view model, so collection restarts only when a different instance is passed
        // in. Effects are handled one at a time, so a later effect waits until the current payment
        // call returns.
        viewModel.effect.collect { effect ->
            when (effect) {
                is PickupCheckoutEffect.StartAlipayPayment -> {
                    // The payment status is turned back into an event. Success passes the whole
                    // result, a cancel sends fixed text, and a failure forwards the payment
                    // result's own message.
                    val result = alipayPayment.pay(effect.orderInfo)
                    when (result.status) {
                        AlipayPaymentStatus.SUCCESS -> viewModel.sendEvent(PickupCheckoutEvent.AlipayPaymentSucceeded(result))
                        AlipayPaymentStatus.CANCELLED -> viewModel.sendEvent(PickupCheckoutEvent.AlipayPaymentFinished("支付宝支付已取消"))
                        AlipayPaymentStatus.FAILED -> viewModel.sendEvent(PickupCheckoutEvent.AlipayPaymentFinished(result.message))
                    }
                }
                is PickupCheckoutEffect.StartYikeCashierPayment -> when (
                    val result = yikeCashierLauncher.start(effect.params)
                ) {
                    is YikeCashierLaunchResult.Launched ->
                        viewModel.sendEvent(PickupCheckoutEvent.YikeCashierLaunched(effect.result))
                    is YikeCashierLaunchResult.Failed ->
                        viewModel.sendEvent(PickupCheckoutEvent.YikeCashierLaunchFailed(result.message))
                }
                // This dialog is driven by a local flag rather than by view-model state.
                PickupCheckoutEffect.ShowBalanceInsufficient -> showBalanceInsufficient = true
                is PickupCheckoutEffect.ShowToast -> message = effect.text
            }
        }
    }
    // Keyed on the message value, so a new string restarts the timer. Copying twice within 1.8 s
    // sets the same text, so the key does not change and the toast still closes 1800 ms after the
    // first copy.
    LaunchedEffect(message) {
        if (message != null) {
            delay(1800)
            message = null
        }
    }

    Box(Modifier.fillMaxSize().background(wPageBg)) {
        // The page in state decides which content is shown. Both pages get the same state object.
        when (state.page) {
            PickupPage.LIST -> {
                MetalExchangeListScreen(
                    state = state,
                    onBack = onBack,
                    onSelectTab = { viewModel.sendEvent(PickupCheckoutEvent.SelectListTab(it)) },
                    onRefresh = { viewModel.sendEvent(PickupCheckoutEvent.Refresh) },
                    onLoadMoreReservations = { viewModel.sendEvent(PickupCheckoutEvent.LoadMoreReservations) },
                    onLoadMoreOrders = { viewModel.sendEvent(PickupCheckoutEvent.LoadMoreOrders) },
                    onStartOrder = { viewModel.sendEvent(PickupCheckoutEvent.OpenCheckout(it, PickupCheckoutSource.RESERVATION)) },
                    onOrderGold = { viewModel.sendEvent(PickupCheckoutEvent.OpenCheckout(it, PickupCheckoutSource.ORDER)) },
                    onCopy = { clipboard.setText(AnnotatedString(it)); message = "复制成功" },
                    onCancelReservation = { viewModel.sendEvent(PickupCheckoutEvent.CancelReservation(it)) },
                    onCancelOrder = { viewModel.sendEvent(PickupCheckoutEvent.CancelOrder(it)) },
                    onOpenPickupInfo = { viewModel.sendEvent(PickupCheckoutEvent.OpenPickupInfo(it)) },
                    onClosePickupInfo = { viewModel.sendEvent(PickupCheckoutEvent.ClosePickupInfo) },
                )
            }
            // Back from checkout sends BackToList, so the user stays on this screen instead of
            // leaving through onBack.
            PickupPage.CHECKOUT -> {
                PickupOrderCheckout(
                    state = state,
                    onBack = { viewModel.sendEvent(PickupCheckoutEvent.BackToList) },
                    onSelectPayment = viewModel::sendEvent,
                )
            }
        }

        // The overlays come after the page content in the Box, so they draw above it.
        if (state.showPayPassword) {
            OrderPayPasswordSheet(
                verifying = state.payPasswordVerifying,
                onDismiss = { viewModel.sendEvent(PickupCheckoutEvent.DismissPayPassword) },
                onSubmit = { viewModel.sendEvent(PickupCheckoutEvent.PayPasswordSubmitted(it)) },
            )
        }

        // 确认预约工费
        if (state.showFeeConfirmation) {
            // The body shows the current processing fee. Both dismiss and cancel send the same
            // event, so only the confirm button sends ConfirmLegacyFee.
            AppConfirmDialog(
                title = "确认预约工费",
                body = "此预约尚未锁定工费，当前工费为${state.processingFee.formatYuan()}元。确认后按此报价提货，后续调价不影响本预约。",
                confirmLabel = "确认工费",
                dismissLabel = "取消",
                onConfirm = { viewModel.sendEvent(PickupCheckoutEvent.ConfirmLegacyFee) },
                onDismiss = { viewModel.sendEvent(PickupCheckoutEvent.DismissFeeConfirmation) },
                onCancel = { viewModel.sendEvent(PickupCheckoutEvent.DismissFeeConfirmation) },
            )
        }

        if (showBalanceInsufficient) {
            // On confirm, the flag is cleared before navigating to recharge, so the dialog is
            // already closed when the user comes back.
            AppConfirmDialog(
                title = "余额不足",
                body = "当前余额不足，请充值后再支付",
                confirmLabel = "去充值",
                dismissLabel = "取消",
                onConfirm = {
                    showBalanceInsufficient = false
                    onNavigateRecharge()
                },
                onDismiss = { showBalanceInsufficient = false },
                onCancel = { showBalanceInsufficient = false },
            )
        }

        // The toast is the last child of the Box and is centred on top of the page.
        message?.let { WalletToast(it, Modifier.align(Alignment.Center)) }
    }
}
