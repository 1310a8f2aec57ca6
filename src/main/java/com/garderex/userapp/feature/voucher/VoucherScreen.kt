/*
 * The lock-price payment page (锁价付款凭证): the locked order with its countdown, the payment mode
 * (offline transfer with a voucher, balance replenish, or online Yike payment), the receiving
 * account and the voucher fields for a transfer, the buy agreement, and the submit button. Effects
 * of VoucherViewModel become snackbar messages, the Yike cashier launch and the navigation
 * callbacks.
 */
package com.garderex.userapp.feature.voucher

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Draws a selectable chip. Selection swaps the colours, putting surface-coloured text on a
 * textPrimary background.
 */
@Composable
private fun Choice(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        color = if (selected) AppColors.surface else AppColors.textPrimary,
        modifier = Modifier.background(if (selected) AppColors.textPrimary else AppColors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/**
 * Renders the VoucherViewModel state and sends every user action as a VoucherEvent. The cashier
 * launcher is remembered by default but can be passed in.
 */
@Composable
fun VoucherScreen(
    viewModel: VoucherViewModel,
    onBack: () -> Unit,
    onSubmitted: (shouldRequeryHoldings: Boolean) -> Unit,
    onOrderList: () -> Unit,
    onRequireRealName: () -> Unit,
    yikeCashierLauncher: YikeCashierLauncher = remember { YikeCashierLauncher() },
) {
    val state by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Effects are handled one at a time. showSnackbar suspends until the snackbar is dismissed, so
    // an effect that follows a message, such as SubmitSuccess, waits until that message has
    // closed.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is VoucherEffect.ShowToast -> snackbarHostState.showSnackbar(effect.message)
                is VoucherEffect.ShowError -> snackbarHostState.showSnackbar(effect.message)
                is VoucherEffect.SubmitSuccess -> onSubmitted(effect.shouldRequeryHoldings)
                is VoucherEffect.LaunchYikeCashier -> {
                    // The launcher's Boolean result goes straight back to the view model as
                    // YikeCashierLaunchResult, so the view model can react when the cashier could
                    // not be opened.
                    val opened = yikeCashierLauncher.openCashier(effect.method, effect.paymentNo, effect.checkoutToken)
                    viewModel.sendEvent(VoucherEvent.YikeCashierLaunchResult(opened))
                }
                // The remaining effects only map onto the navigation callbacks; this screen keeps
                // no state for them.
                VoucherEffect.RequireRealName -> onRequireRealName()
                VoucherEffect.NavigateBackNoAccount -> onBack()
                VoucherEffect.NavigateOrderListOnExpire -> onOrderList()
            }
        }
    }
    // The top bar uses the fixed page path "voucher", not a route built from the order.
    Scaffold(
        topBar = {
            AppTopBar(title = "付款", pagePath = "voucher", onBack = onBack)
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = AppColors.background,
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The summary card shows the view model's display strings as given. Only the last line
            // switches, showing the expired label once isExpired is set.
            Column(Modifier.fillMaxWidth().background(AppColors.surface).padding(12.dp)) {
                Text("锁价单号：${state.lockOrderNo}", style = AppTypography.body, color = AppColors.textPrimary)
                Text("锁定金额：${state.lockPriceYuan} 元", style = AppTypography.body, color = AppColors.textPrimary)
                Text("截止时间：${state.expireTimeDisplay}", style = AppTypography.hint, color = AppColors.textSecondary)
                Text(
                    if (state.isExpired) "订单已过期" else "剩余 ${state.countdownDisplay}",
                    style = AppTypography.body,
                    color = AppColors.textPrimary,
                )
            }
            when {
                // The loading branch takes priority. After that, an empty method list turns into a
                // retry button that shows paymentPolicyError, or the default text when there is no
                // error.
                state.paymentPolicyLoading -> Text("支付方式加载中…", color = AppColors.textSecondary)
                state.paymentMethods.isEmpty() ->
                    TextButton(onClick = { viewModel.sendEvent(VoucherEvent.Retry) }) {
                        Text("${state.paymentPolicyError ?: "暂无可用支付方式"}，点击重试")
                    }
                else -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    state.paymentMethods.forEach { method ->
                        val mode = method.code.toReplenishMode() ?: return@forEach
                        Choice(method.displayName, mode == state.selectedPaymentMode) {
                            viewModel.sendEvent(VoucherEvent.SelectPaymentMode(mode))
                        }
                    }
                }
            }
            // Yike channel chips appear only in "yike" mode and only for channels marked
            // orderScopedCreatable. A chip is selected by comparing its paymentMethod with the
            // state.
            if (state.selectedPaymentMode == "yike") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    state.yikeChannels.filter { it.orderScopedCreatable }.forEach { channel ->
                        Choice(channel.displayName, channel.paymentMethod == state.selectedYikePaymentMethod) {
                            viewModel.sendEvent(VoucherEvent.SelectYikePaymentMethod(channel.paymentMethod))
                        }
                    }
                }
            }
            // The transfer section is shown only in "transfer" mode. The Alipay/bank switch
            // appears only when more than one account type is available.
            if (state.selectedPaymentMode == "transfer") {
                if (state.availableTypeCount > 1) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Choice("支付宝", !state.selectedAccountIsBank) { viewModel.sendEvent(VoucherEvent.SwitchPayType(false)) }
                        Choice("银行卡", state.selectedAccountIsBank) { viewModel.sendEvent(VoucherEvent.SwitchPayType(true)) }
                    }
                }
                // The receiving account card is skipped while currentAccount is null. The bank
                // line is shown only when bankName is non-blank.
                state.currentAccount?.let { account ->
                    Column(Modifier.fillMaxWidth().background(AppColors.surface).padding(12.dp)) {
                        Text("收款户名：${account.username}", style = AppTypography.body, color = AppColors.textPrimary)
                        Text("收款账号：${account.account}", style = AppTypography.body, color = AppColors.textPrimary)
                        if (account.bankName.isNotBlank()) Text("开户行：${account.bankName}", style = AppTypography.hint, color = AppColors.textSecondary)
                    }
                }
                // Both fields send the raw text on every change and show the value from state. The
                // decimal keyboard is only a hint, so checking the amount is left to the view
                // model.
                OutlinedTextField(
                    value = state.transferOrderNo,
                    onValueChange = { viewModel.sendEvent(VoucherEvent.OrderNoChanged(it)) },
                    label = { Text("转账单号") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = state.transferAmount,
                    onValueChange = { viewModel.sendEvent(VoucherEvent.AmountChanged(it)) },
                    label = { Text("转账金额（元）") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // url is read into a local so the null checks below smart-cast it. While
                    // uploading, the upload label wins over the uploaded label.
                    val url = state.screenshotUrl
                    Text(
                        when {
                            state.uploading -> "上传中…"
                            url != null -> "已上传转账截图"
                            else -> "上传转账截图"
                        },
                        color = AppColors.textPrimary,
                        modifier = Modifier.background(AppColors.surface)
                            .clickable { viewModel.sendEvent(VoucherEvent.PickScreenshot) }
                            .padding(12.dp),
                    )
                    // The delete button appears only after a screenshot has been uploaded.
                    if (url != null) TextButton(onClick = { viewModel.sendEvent(VoucherEvent.RemoveScreenshot) }) { Text("删除") }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checkbox ignores the new value and only sends ToggleAgreement, so the view
                // model decides the checked state.
                Checkbox(checked = state.agreementChecked, onCheckedChange = { viewModel.sendEvent(VoucherEvent.ToggleAgreement) })
                Text("我已阅读并同意", style = AppTypography.hint, color = AppColors.textSecondary)
                TextButton(onClick = { viewModel.sendEvent(VoucherEvent.ShowAgreement) }) { Text("《${state.agreementTitle.ifBlank { "买金协议" }}》") }
            }
            // Submit is blocked while submitting, after expiry, and once the order is already
            // submitted. The label reads "提交凭证" only in transfer mode, and "确认支付" for every other
            // mode.
            Button(
                onClick = { viewModel.sendEvent(VoucherEvent.Submit) },
                enabled = !state.isSubmitting && !state.isExpired && !state.isSubmitted,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (state.isSubmitting) "提交中…" else if (state.selectedPaymentMode == "transfer") "提交凭证" else "确认支付") }
        }
    }
    // The agreement dialog follows showAgreementSheet. Blank content shows a loading text, and
    // both the outside tap and the close button send DismissAgreement.
    if (state.showAgreementSheet) {
        AlertDialog(
            onDismissRequest = { viewModel.sendEvent(VoucherEvent.DismissAgreement) },
            title = { Text(state.agreementTitle.ifBlank { "买金协议" }) },
            text = {
                Text(
                    state.agreementContent.ifBlank { "加载中…" },
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                )
            },
            confirmButton = { TextButton(onClick = { viewModel.sendEvent(VoucherEvent.ConfirmAgreement) }) { Text("同意") } },
            dismissButton = { TextButton(onClick = { viewModel.sendEvent(VoucherEvent.DismissAgreement) }) { Text("关闭") } },
        )
    }
}
