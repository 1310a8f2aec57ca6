/*
 * The custom factory order (定制订单) in its plainest form. In DETAIL mode it shows the order and,
 * while the order awaits confirmation (status 1), the way to confirm it; in CONFIRM mode it adds
 * the address, courier, integral deduction and payment choices and pays. Effects go through
 * CustomFactoryOrderDetailEffectCollector or CustomFactoryConfirmEffectCollector by mode, and the
 * Yike cashier's return is watched by the view model's lifecycle collector.
 */
package com.garderex.userapp.feature.customfactory

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.feature.order.IntegralDeductionSection
import com.garderex.userapp.feature.order.OrderPayPasswordSheet
import com.garderex.userapp.feature.order.factoryOrderStatusText

/**
 * Label on the left in the secondary colour, value pushed to the right edge by SpaceBetween. Every
 * field of the order card is drawn through this row.
 */
@Composable
private fun Line(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = AppTypography.body, color = AppColors.textSecondary)
        Text(value, style = AppTypography.body, color = AppColors.textPrimary)
    }
}

/**
 * Draws one factory order from viewModel.uiState and sends every user action back as a
 * CustomFactoryOrderEvent. The mode picks the title, the effect collector, and whether the confirm
 * button or the checkout sections (address, courier, integral, payment, payable, pay button)
 * appear. The screen calls onConfirm and onBack itself. onSelectAddress, onNavigateRecharge,
 * onPaymentSuccess and the two payment launchers reach only the confirm collector.
 */
@Composable
internal fun CustomFactoryOrderScreen(
    viewModel: CustomFactoryOrderViewModel,
    mode: CustomFactoryOrderMode,
    onBack: () -> Unit,
    onConfirm: (Long) -> Unit,
    onSelectAddress: () -> Unit,
    onNavigateRecharge: () -> Unit,
    onPaymentSuccess: () -> Unit,
    alipayPayment: AlipayPayment = remember { AlipayPayment() },
    yikeCashierLauncher: YikeCashierLauncher = remember { YikeCashierLauncher() },
) {
    // collectAsState recomposes the screen on every new uiState value; the order, selections and
    // flags below are all read from this one snapshot.
    val state by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on viewModel and mode. If the mode changes, the running collector is cancelled and one
    // of the other kind starts, so a CONFIRM screen's effects never go to the detail collector.
    LaunchedEffect(viewModel, mode) {
        // Flow.collect takes a FlowCollector, so each collector object is passed in whole. Only
        // the CONFIRM variant gets the launchers, the view model and the navigation callbacks.
        viewModel.effect.collect(
            if (mode == CustomFactoryOrderMode.CONFIRM) {
                CustomFactoryConfirmEffectCollector(
                    snackbarHostState, onSelectAddress, onNavigateRecharge, alipayPayment, viewModel, yikeCashierLauncher, onPaymentSuccess,
                )
            } else {
                // Detail mode hands its collector only the snackbar host; no navigation callback
                // or launcher reaches it.
                CustomFactoryOrderDetailEffectCollector(snackbarHostState)
            },
        )
    }
    // Load carries the mode so the view model knows which screen is asking. It has the same keys
    // as the collector, so it runs once per view model and mode, not on every recomposition.
    LaunchedEffect(viewModel, mode) { viewModel.sendEvent(CustomFactoryOrderEvent.Load(mode)) }
    // Shorthand used by every click handler below, so each one only builds the event.
    val send: (CustomFactoryOrderEvent) -> Unit = { viewModel.sendEvent(it) }
    val confirming = mode == CustomFactoryOrderMode.CONFIRM
    Scaffold(
        topBar = { AppTopBar(title = if (confirming) "确认订单" else "定制订单", pagePath = "custom_factory/order", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = AppColors.background,
    ) { padding ->
        val order = state.order
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Branch order matters. A loaded order is shown even when state.error is also set. The
            // retry text appears only with no order, and "加载中…" only when there is neither an
            // order nor an error.
            when {
                order != null -> {
                    Text(order.productName, style = AppTypography.pageTitle, color = AppColors.textPrimary)
                    Line("订单编号", order.orderNo)
                    Line("状态", factoryOrderStatusText(order.status, order.statusDesc))
                    Line("工艺", order.process)
                    Line("数量", "${order.quantity}")
                    // Blank weights read "—", so the row never shows an empty value; the actual
                    // weight is handled the same way below.
                    Line("预估金重", order.estimatedWeight.ifBlank { "—" })
                    Line("实际金重", order.actualWeight.ifBlank { "—" })
                    // The actual fee wins; a blank actual fee falls back to the estimate. For
                    // example, actual "" and estimated "120" shows "120".
                    Line("工费", order.actualProcessFee.ifBlank { order.estimatedProcessFee })
                    Line("下单时间", order.createTime)
                    // Shown only in DETAIL mode and only while status is 1. The button passes the
                    // id to onConfirm instead of paying here, so payment happens on the CONFIRM
                    // screen.
                    if (!confirming && order.status == 1) {
                        Button(onClick = { onConfirm(order.id) }, modifier = Modifier.fillMaxWidth()) { Text("确认并支付") }
                    }
                    if (confirming) {
                        Text("收货地址", style = AppTypography.body, color = AppColors.textPrimary)
                        val address = state.selectedAddress
                        // Shows the prompt when no address is selected. Tapping sends
                        // OpenAddressList rather than calling onSelectAddress; that callback is
                        // held only by the confirm collector.
                        Text(
                            address?.let { "${it.recipient} ${it.phone}\n${it.region}${it.detail}" } ?: "请选择收货地址",
                            color = AppColors.textSecondary,
                            modifier = Modifier.fillMaxWidth().background(AppColors.surface)
                                .clickable { send(CustomFactoryOrderEvent.OpenAddressList) }.padding(12.dp),
                        )
                        Text("快递方式", style = AppTypography.body, color = AppColors.textPrimary)
                        state.courierOptions.forEach { courier ->
                            val selected = courier.type == state.selectedCourierType
                            // Cash-on-delivery couriers read "到付" instead of a price. The others
                            // show actualPriceYuan, or basePriceYuan when that is null. The
                            // selected courier is marked by swapping the text and background
                            // colours.
                            Text(
                                "${courier.name} ${if (courier.cod) "到付" else "¥${courier.actualPriceYuan ?: courier.basePriceYuan}"}",
                                color = if (selected) AppColors.surface else AppColors.textPrimary,
                                modifier = Modifier.fillMaxWidth()
                                    .background(if (selected) AppColors.textPrimary else AppColors.surface)
                                    .clickable { send(CustomFactoryOrderEvent.SelectCourier(courier.type)) }.padding(12.dp),
                            )
                        }
                        // The section gets its own slice of state, and each of its actions is
                        // wrapped in CustomFactoryOrderEvent.Integral.
                        IntegralDeductionSection(state = state.integral, onAction = { send(CustomFactoryOrderEvent.Integral(it)) })
                        Text("支付方式", style = AppTypography.body, color = AppColors.textPrimary)
                        state.paymentMethods.forEach { method ->
                            val key = method.code.toFactoryPayType() ?: return@forEach
                            val selected = key == state.selectedPayType
                            Text(
                                method.displayName,
                                color = if (selected) AppColors.surface else AppColors.textPrimary,
                                modifier = Modifier.fillMaxWidth()
                                    .background(if (selected) AppColors.textPrimary else AppColors.surface)
                                    .clickable { send(CustomFactoryOrderEvent.SelectPayType(key)) }.padding(12.dp),
                            )
                        }
                        // Always two decimals, e.g. payableYuan 12.5 shows "¥12.50".
                        Line("应付", "¥%.2f".format(state.payableYuan))
                        // Disabled while paying, so repeated taps cannot send a second
                        // SubmitPayment; the label switches to "支付中…" for that time.
                        Button(
                            onClick = { send(CustomFactoryOrderEvent.SubmitPayment) },
                            enabled = !state.paying,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(if (state.paying) "支付中…" else "立即支付") }
                    }
                }
                // Tapping retries with the same mode the screen was opened with.
                state.error != null -> TextButton(onClick = { send(CustomFactoryOrderEvent.Load(mode)) }) { Text("${state.error}，点击重试") }
                else -> Text("加载中…")
            }
        }
    }
    // The overlays sit outside the Scaffold and follow state flags only. Dismissing sends an
    // event, and the view model decides when the flag clears.
    if (state.showPayPassword) {
        OrderPayPasswordSheet(
            verifying = state.payPasswordVerifying,
            onDismiss = { send(CustomFactoryOrderEvent.DismissPayPassword) },
            onSubmit = { send(CustomFactoryOrderEvent.PayPasswordSubmitted(it)) },
        )
    }
    // Tapping outside and "取消" both send DismissInsufficientBalance. "去充值" sends GoRecharge, and
    // only the confirm collector holds onNavigateRecharge.
    if (state.showInsufficientBalance) {
        AlertDialog(
            onDismissRequest = { send(CustomFactoryOrderEvent.DismissInsufficientBalance) },
            title = { Text("余额不足") },
            text = { Text("账户余额不足以支付本订单") },
            confirmButton = { TextButton(onClick = { send(CustomFactoryOrderEvent.GoRecharge) }) { Text("去充值") } },
            dismissButton = { TextButton(onClick = { send(CustomFactoryOrderEvent.DismissInsufficientBalance) }) { Text("取消") } },
        )
    }
}
