/*
 * Renders the wallet recharge flow as a two-step screen backed by RechargeViewModel. State flows
 * one way: the view model's uiState drives what is drawn, and every user action goes back as a
 * RechargeEvent. One-off RechargeEffect values come back on a separate stream and launch the
 * payment channels, navigate, or show a transient toast. The screen works out locally whether the
 * continue action is allowed, from the amount, the method and the agreement flags.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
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
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.RechargeMethod

/**
 * Local aliases for the shared theme colours, so the rest of the file refers to recharge-specific
 * names.
 */
private val RechargePageBg = AppColors.background
private val RechargeGold = AppColors.actionGold
private val RechargeText = AppColors.textPrimary
private val RechargeGray = AppColors.textSecondary
private val RechargeHint = AppColors.textHint
private val RechargeRed = Color(0xFFF52929)

/**
 * Takes the payment integrations as parameters. If no Yike launcher is passed, the screen creates
 * and remembers a default one. onRequireRealName has no default because the view model can demand
 * it at any time.
 */
@Composable
fun RechargeScreen(
    viewModel: RechargeViewModel,
    alipayPayment: AlipayPayment,
    yikeCashierLauncher: YikeCashierLauncher? = null,
    onBack: () -> Unit = {},
    onRechargeCompleted: () -> Unit = {},
    onRequireRealName: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes in the background
    // are only picked up when the screen is visible again.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    WalletStatusBarEffect(lightContent = true)
    // The fallback launcher is remembered so recompositions reuse one instance instead of building
    // a new launcher each time.
    val activeYikeCashierLauncher =
        yikeCashierLauncher ?: androidx.compose.runtime.remember { YikeCashierLauncher() }

    // The toast is pure UI state held here, not in the view model, so the copy action and effect
    // handlers can set it directly.
    val toastState = remember { mutableStateOf("") }
    var toast by toastState
    val clipboard = LocalClipboardManager.current

    // Keyed on Unit, so Load is sent once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.sendEvent(RechargeEvent.Load) }

    // Keyed on the view model instance, so effect collection restarts only if a different view
    // model is supplied.
    // Effects go through RechargeEffectCollector: payment launches are awaited and their outcomes
    // are sent back to the view model as events.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect(
            RechargeEffectCollector(onRequireRealName, onRechargeCompleted, viewModel, alipayPayment, activeYikeCashierLauncher, toastState),
        )
    }

    // Hide the toast again after a short delay
    LaunchedEffect(toast) {
        // Each new toast text restarts this effect, which cancels the pending delay, so a new
        // message gets a full 1800 ms. Setting the same text again leaves the key unchanged and
        // does not extend the timer.
        if (toast.isNotEmpty()) {
            kotlinx.coroutines.delay(1800)
            toast = ""
        }
    }

    // A single snapshot of the state, used for the rest of this composition.
    val s = state
    // The keys must list every state field the block reads. If a new field is read without being
    // added here, canContinue would stay stale.
    val canContinue = remember(
        s.amount, s.minimumAmount, s.orderNo, s.voucherUrl, s.selectedAccount, s.method,
        s.availableMethods, s.directAlipayEnabled, s.agreed, s.antiFraudAgreed,
        s.agreementContent, s.antiFraudContent,
    ) {
        // An amount that cannot be parsed makes Money.ofYuan fail, which becomes null and blocks
        // continuing. For example, an empty or non-numeric input gives false. A parsed 50 against
        // a minimum of 100 also fails at the comparison below.
        val amount = runCatching { Money.ofYuan(s.amount) }.getOrNull()
        s.method in s.availableMethods &&
            s.hasAcceptedRechargeAgreements() &&
            amount != null &&
            amount.fen >= s.minimumAmount.fen &&
            (
                when (s.method) {
                    // Direct Alipay is allowed only while the server-side switch reported in state
                    // is on.
                    RechargeMethod.ALIPAY_DIRECT -> s.directAlipayEnabled
                    RechargeMethod.YIKE_ALIPAY, RechargeMethod.YIKE_WECHAT -> true
                    // Transfer methods also need an order number, an uploaded voucher and a chosen
                    // receiving account before the user can go on.
                    RechargeMethod.ALIPAY_TRANSFER, RechargeMethod.BANK_TRANSFER -> {
                        s.orderNo.isNotBlank() && s.voucherUrl.isNotBlank() && s.selectedAccount != null
                    }
                }
            )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(RechargePageBg),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            RechargeBalanceHeader(
                balanceYuan = s.balanceYuan,
                onBack = onBack,
            )

            // The full-screen spinner shows only during the first load. Later reloads keep the
            // existing content visible.
            if (s.isLoading && !s.isLoaded) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        color = RechargeGold,
                    )
                }
            } else {
                // The weight gives the scrollable area the height left after the header, so the
                // bottom bar stays pinned below it.
                Box(modifier = Modifier.weight(1f)) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(RechargePageBg)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // Step 0 is method selection. Any other step shows the form for the chosen
                        // method.
                        if (s.step == 0) {
                            RechargeProgressCard(currentStep = 0)
                            RechargeMethodStep(
                                state = s,
                                onSelectMethod = { viewModel.sendEvent(RechargeEvent.SelectMethod(it)) },
                                onSelectAccount = { viewModel.sendEvent(RechargeEvent.SelectAccount(it)) },
                            )
                        } else {
                            // Online methods take page padding on the outer column and no side
                            // padding inside. Transfer methods do the reverse, padding only the
                            // inner column.
                            val fullBleed = isOnlineRecharge(s.method)
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .then(
                                        if (fullBleed) {
                                            Modifier.padding(
                                                horizontal = AppSpacing.pageHorizontal,
                                                vertical = AppSpacing.pageVertical,
                                            )
                                        } else {
                                            Modifier
                                        },
                                    ),
                            ) {
                                RechargeProgressCard(currentStep = 1)
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(
                                            start = if (fullBleed) AppSpacing.none else AppSpacing.medium,
                                            top = AppSpacing.medium,
                                            end = if (fullBleed) AppSpacing.none else AppSpacing.medium,
                                            bottom = if (fullBleed) AppSpacing.none else AppSpacing.large,
                                        ),
                                    verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                                ) {
                                    RechargeFormStep(
                                        state = s,
                                        onAmountChanged = {
                                            viewModel.sendEvent(RechargeEvent.AmountChanged(it))
                                        },
                                        onOrderNoChanged = {
                                            viewModel.sendEvent(RechargeEvent.OrderNoChanged(it))
                                        },
                                        onPickVoucher = { viewModel.sendEvent(RechargeEvent.PickVoucher) },
                                        onRemoveVoucher = { viewModel.sendEvent(RechargeEvent.RemoveVoucher) },
                                        onCopy = { text ->
                                            clipboard.setText(AnnotatedString(text))
                                            toast = "复制成功"
                                        },
                                    )
                                }
                            }
                        }
                    }
                }

                // The bottom bar gets the locally computed canContinue. The view model still
                // receives NextStep and Submit as plain events.
                RechargeBottomBar(
                    state = s,
                    canContinue = canContinue,
                    onContinue = { viewModel.sendEvent(RechargeEvent.NextStep) },
                    onPrevious = { viewModel.sendEvent(RechargeEvent.PreviousStep) },
                    onToggleAgreement = { viewModel.sendEvent(RechargeEvent.ToggleAgreement) },
                    onOpenAgreement = { viewModel.sendEvent(RechargeEvent.OpenAgreement) },
                    onOpenAntiFraudAgreement = { viewModel.sendEvent(RechargeEvent.OpenAntiFraudAgreement) },
                    onSubmit = { viewModel.sendEvent(RechargeEvent.Submit) },
                )
            }
        }

        // The two agreement sheets are overlays inside the root Box, driven only by their show
        // flags in state.
        if (s.showAgreement) {
            AgreementSheet(
                title = "充值协议",
                content = s.agreementContent,
                onConfirm = { viewModel.sendEvent(RechargeEvent.ConfirmAgreement) },
                onDismiss = { viewModel.sendEvent(RechargeEvent.DismissAgreement) },
            )
        }
        if (s.showAntiFraudAgreement) {
            AgreementSheet(
                title = "反诈安全协议",
                content = s.antiFraudContent,
                onConfirm = { viewModel.sendEvent(RechargeEvent.ConfirmAntiFraudAgreement) },
                onDismiss = { viewModel.sendEvent(RechargeEvent.DismissAntiFraudAgreement) },
            )
        }

        // The dialog shows whenever the state holds an order with a changed fee. The dismiss
        // button and the outside-dismiss both send CancelUpdatedFee.
        s.feeConfirmationOrder?.let { order ->
            AppConfirmDialog(
                title = "手续费已更新",
                message = "实际支付￥${order.payAmount.formatYuan()}，" +
                    "手续费￥${order.serviceFee.formatYuan()}",
                confirmText = "继续支付",
                onConfirm = { viewModel.sendEvent(RechargeEvent.ConfirmUpdatedFee) },
                onDismiss = { viewModel.sendEvent(RechargeEvent.CancelUpdatedFee) },
                dismissText = "暂不支付",
                onCancel = { viewModel.sendEvent(RechargeEvent.CancelUpdatedFee) },
            )
        }

        // Drawn last in the Box, so the toast sits above the sheets and dialog content.
        if (toast.isNotEmpty()) {
            WalletToast(
                text = toast,
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}
