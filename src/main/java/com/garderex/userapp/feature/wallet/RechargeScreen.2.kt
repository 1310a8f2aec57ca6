/*
 * Renders the wallet top-up page: a gradient balance header, a paged history of top-up orders, a
 * button that opens the create dialog, and a detail dialog that can show a payment QR request.
 * WalletViewModel supplies balance, paging data, module flags and one-off events. The screen keeps
 * three pieces of local state: create dialog visibility, the order in the detail dialog, and the
 * active QR request. Both the detail callbacks and the event handler rewrite that state. The two
 * formatting helpers at the end are plain string functions used for display.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.collectAsLazyPagingItems
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.flow.collectLatest

private val RechargeGold = AppColors.actionGold
private val RechargeDark = AppColors.brandDeepText

@Composable
fun RechargeScreen(walletViewModel: WalletViewModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val state = walletViewModel.uiState.collectAsStateWithLifecycle().value
    val paged = walletViewModel.pagedTopups.collectAsLazyPagingItems()
    val toast = LocalAppToast.current
    // These use remember, not rememberSaveable, so open dialogs and the active QR request reset
    // after a configuration change.
    var showCreateDialog by remember { mutableStateOf(false) }
    var detailItem by remember { mutableStateOf<TopupOrder?>(null) }
    var activeQrRequest by remember { mutableStateOf<ActiveQrRequest?>(null) }
    val clipboardManager = LocalClipboardManager.current

    // A blank recharge code shows an info toast instead of putting an empty string on the
    // clipboard.
    fun copyTopupCode(order: TopupOrder) {
        if (order.rechargeCode.isNotBlank()) {
            clipboardManager.setText(AnnotatedString(order.rechargeCode))
            toast.showSuccess("已复制充值码")
        } else toast.showInfo("暂无可复制充值码")
    }

    // Keyed on the view model, so collection restarts only if a different instance is passed.
    // collectLatest cancels handling of an event if a newer one arrives. On TopupCreated, the
    // create dialog is swapped for the new order's detail, with a QR request that has showImage
    // false, or null when the order has none. Errors get a different fallback message depending on
    // whether a QR request is active at that moment.
    LaunchedEffect(walletViewModel) { walletViewModel.events.collectLatest { event -> when (event) {
        is WalletEvent.TopupCreated -> { showCreateDialog = false; detailItem = event.order; activeQrRequest = event.order.publicRechargeQrRequest()?.let { ActiveQrRequest(it, targetProvider = "public_cashier", showImage = false) }; toast.showSuccess("充值请求已提交") }
        is WalletEvent.ReceiptReady -> if (event.showImage) toast.showSuccess(if (event.success) "完整兑现凭证已生成" else "扫码兑现凭证已生成") else toast.showInfo(event.message)
        is WalletEvent.Success -> toast.showSuccess(event.message)
        is WalletEvent.Error -> if (activeQrRequest != null) toast.showError(event.throwable.appMessage("当前兑现凭证无效或已过期，已为你重新刷新")) else toast.showError(event.throwable.appMessage("充值请求提交失败"))
        else -> Unit
    } } }

    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().background(PlatformBg)) {
            RechargeBalanceHeader(state.balance, onBack)
            if (walletViewModel.hasRecharge.collectAsStateWithLifecycle().value) {
                // Opening an order from history clears any active QR request, so the detail starts
                // without a QR view.
                RechargeHistoryCard(items = paged, onDetail = { item ->
                    detailItem = item
                    activeQrRequest = null
                })
            }
        }
        if (walletViewModel.hasRecharge.collectAsStateWithLifecycle().value) FloatingActionButton(
            onClick = { showCreateDialog = true },
            modifier = Modifier.align(Alignment.BottomEnd).innerVerticalPadding(48.dp).padding(20.dp),
            containerColor = RechargeGold,
            contentColor = RechargeDark
        ) { Icon(Icons.Default.Add, contentDescription = "发起充值", modifier = Modifier.size(24.dp)) }
        // Only Disabled and Soon trigger the gate. It is drawn after the column and button, so it
        // covers them within the Box.
        walletViewModel.recharge.collectAsStateWithLifecycle().value.takeIf { it == PlatformModuleState.Disabled || it == PlatformModuleState.Soon }?.let { moduleState -> PlatformDisabledGate(title = "充值已暂停", description = "当前充值通道暂时不可用，请稍后再试", modifier = Modifier.fillMaxSize()) }
        if (showCreateDialog) {
            CreateRechargeDialog(onDismiss = { showCreateDialog = false }, onSubmit = { amount, channelId -> walletViewModel.createRecharge(amount, channelId) })
        }
        // A blank rechargeNo clears the QR request in both callbacks. showImage stays true once a
        // request is already active. On refresh, isRetry and showImage are true only if a request
        // existed at that moment, while showFailureDialog is always set.
        detailItem?.let { order ->
            RechargeDetailDialog(order = order, immersiveRequest = activeQrRequest, onDismiss = {
                activeQrRequest = null
                detailItem = null
            }, onCopyCode = { copyTopupCode(order) }, onShowQr = { requestedOrder, showImage ->
                // 仅在订单号有效时发起二维码请求
                activeQrRequest = if (requestedOrder.rechargeNo.isNotBlank()) ActiveQrRequest(rechargeNo = requestedOrder.rechargeNo, targetProvider = requestedOrder.publicRechargeProvider(), showImage = showImage || activeQrRequest != null) else null
            }, onRefreshQr = { requestedOrder ->
                // 重试仍绑定当前订单号
                activeQrRequest = requestedOrder.rechargeNo.takeIf { it.isNotBlank() }?.let { rechargeNo -> ActiveQrRequest(rechargeNo = rechargeNo, targetProvider = requestedOrder.publicRechargeProvider(), showImage = activeQrRequest != null, isRetry = activeQrRequest != null, showFailureDialog = true) }
            }, isLoading = state.isSubmitting)
        }
    }
}
