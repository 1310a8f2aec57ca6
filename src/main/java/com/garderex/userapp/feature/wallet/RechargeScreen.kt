/*
 * Renders the wallet recharge flow as a two-step screen backed by RechargeViewModel. State flows
 * one way: the view model's uiState drives what is drawn, and every user action goes back as a
 * RechargeEvent. One-off RechargeEffect values come back on a separate stream and launch the
 * payment channels, navigate, or show a transient toast. The screen works out locally whether the
 * continue action is allowed, from the amount, the method and the agreement flags.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.AppTopBar
import androidx.compose.ui.graphics.Brush
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppSubmitAction
import com.garderex.userapp.core.ui.AppSubmitActions
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.LocalAppHostSafeAreaInsets
import com.garderex.userapp.core.ui.appHostInsetToLocal
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent
import com.garderex.userapp.domain.model.RechargeAccount
import com.garderex.userapp.domain.model.RechargeMethod
import kotlin.math.floor
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.bank_card_filled_wechat
import userapp.shared.generated.resources.figma_product_spec_close_vector
import userapp.shared.generated.resources.online_pay_icon
import userapp.shared.generated.resources.shop_bank
import userapp.shared.generated.resources.shop_copy
import userapp.shared.generated.resources.zfb_icon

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
    WalletStatusBarEffect(darkBackground = true)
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
                balance = s.balanceYuan,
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
                            RechargeProgressCard(step = 0)
                            RechargeMethodStep(
                                state = s,
                                onMethod = { viewModel.sendEvent(RechargeEvent.SelectMethod(it)) },
                                onAccount = { viewModel.sendEvent(RechargeEvent.SelectAccount(it)) },
                            )
                        } else {
                            // Online methods take page padding on the outer column and no side
                            // padding inside. Transfer methods do the reverse, padding only the
                            // inner column.
                            val fullBleed = s.method.isOnlineRecharge()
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
                                RechargeProgressCard(step = 1)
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
                                        onAmount = {
                                            viewModel.sendEvent(RechargeEvent.AmountChanged(it))
                                        },
                                        onOrderNo = {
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
                    canSubmit = canContinue,
                    onNext = { viewModel.sendEvent(RechargeEvent.NextStep) },
                    onPrevious = { viewModel.sendEvent(RechargeEvent.PreviousStep) },
                    onToggleAgreement = { viewModel.sendEvent(RechargeEvent.ToggleAgreement) },
                    onOpenAgreement = { viewModel.sendEvent(RechargeEvent.OpenAgreement) },
                    onOpenAntiFraud = { viewModel.sendEvent(RechargeEvent.OpenAntiFraudAgreement) },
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
                onDismissRequest = { viewModel.sendEvent(RechargeEvent.CancelUpdatedFee) },
            )
        }

        // Drawn last in the Box, so the toast sits above the sheets and dialog content.
        if (toast.isNotEmpty()) {
            WalletToast(
                message = toast,
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}

/*
 * Draws the two-step progress card for the wallet recharge screen from a single step index. Each
 * step is a marker dot, a gap and a label in one row, with a bar between the steps. Highlighting
 * depends only on which index equals step.
 */

/**
 * Theme aliases for the card: gold fills the active step's dot, and the primary and hint text
 * colors set the active label apart from the other one.
 */

// Progress card of the recharge screen: a row of step labels with a marker
// for each step and a connecting bar after the first step.
@Composable
private fun RechargeProgressCard(step: Int) {
    // heightIn keeps the card at least 41dp tall but lets it grow if the text needs more room.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 41.dp)
            .background(AppColors.surface)
            .border(AppBorders.hairline, AppColors.border)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the step whose index equals step is highlighted: 0 marks the first, 1 the second,
        // and any other value, such as 2 or -1, leaves both inactive.
        listOf("1. 选择方式", "2. 填写信息").forEachIndexed { index, label ->
            val selected = index == step
            Box(
                Modifier
                    .size(8.dp)
                    .clip(AppShapes.circle)
                    .background(if (selected) RechargeGold else Color(0xFFE5E5E5)),
            )
            Spacer(Modifier.width(AppSpacing.small))
            Text(
                label,
                color = if (selected) RechargeText else RechargeHint,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                style = AppTypography.body,
            )
            // Since the bar follows only the first label, it always sits between the steps. The
            // two equal-weight spacers split the leftover width around the fixed 60dp bar, which
            // keeps it centered. They use up all the free space, so SpaceBetween has nothing left
            // to spread.
            if (index == 0) {
                Spacer(Modifier.weight(1f))
                Box(
                    Modifier
                        .width(60.dp)
                        .height(2.dp)
                        .background(Color(0xFFE5E5E5)),
                )
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

/*
 * Renders the method step of a wallet recharge flow from a RechargeState. It shows a surface card
 * of method tabs, then a second column that lists payment channels or receiving accounts for the
 * selected method. All selection lives in RechargeState, and choices are only reported upward
 * through onMethod and onAccount. Every click handler skips its callback when the tapped item is
 * already selected. Tabs come from rechargeVisibleTabs over availableMethods, and an empty result
 * shows a placeholder and suppresses the whole second column.
 */

/**
 * Shared heading and hint colours, read once from the theme so every label in this step uses the
 * same pair.
 */

// Recharge method step: the method tabs, then the channel or account choices for the current method.
@Composable
private fun RechargeMethodStep(
    state: RechargeState,
    onMethod: (RechargeMethod) -> Unit,
    onAccount: (RechargeAccount) -> Unit
) {
    // selected drives both tab highlighting and which branch of the lower section is drawn.
    val selected = state.method
    val methods = rechargeVisibleTabs(state.availableMethods)
    Column(
        modifier = Modifier.fillMaxWidth().background(AppColors.surface).padding(AppSpacing.medium)
    ) {
        Text("充值方式", color = RechargeText, style = AppTypography.body, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(AppSpacing.hairline))
        // With no visible tabs, a centred placeholder replaces the tab row.
        if (methods.isEmpty()) {
            Text(
                "当前暂无可用充值方式",
                modifier = Modifier.fillMaxWidth().padding(vertical = AppSpacing.section),
                color = RechargeHint,
                style = AppTypography.body,
                textAlign = TextAlign.Center
            )
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)
            ) {
                // Each tab gets weight 1f, so the row splits its width equally; with three tabs,
                // each takes a third.
                methods.forEach { method ->
                   // The Yike tab stays active for both Yike channels
                   val activeMethod = when (method) {
                       // Example: when selected is YIKE_WECHAT, the YIKE_ALIPAY tab renders
                       // active, and every other tab is active only if it equals selected.
                       RechargeMethod.YIKE_ALIPAY -> selected == RechargeMethod.YIKE_ALIPAY ||
                           selected == RechargeMethod.YIKE_WECHAT
                       else -> selected == method
                   }
                   RechargeMethodCard(
                        method = method,
                        selected = activeMethod,
                        modifier = Modifier.weight(1f),
                        onClick = remember(onMethod, method, state) {
                            {
                                // state is a remember key, so the lambda is rebuilt for each new
                                // state and reads the current method. Tapping the YIKE_ALIPAY tab
                                // while YIKE_WECHAT is selected still calls onMethod, because the
                                // two values differ.
                                if (state.method != method) {
                                    selectRechargeTab(onMethod, method, state)
                                }
                            }
                        }
                    )
                }
            }
        }
    }
    // The method card above is already emitted, so returning here only skips the channel and
    // account section when there are no tabs.
    if (methods.isEmpty()) return
    Column(
        modifier = Modifier.fillMaxWidth().padding(AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 25.dp)
                .padding(horizontal = AppSpacing.tiny),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Header wording depends on isOnlineRecharge(selected), choosing between a
            // payment-channel label and a receiving-account label.
            Text(
                if (selected.isOnlineRecharge()) "支付渠道" else "收款账户",
                color = RechargeText,
                style = AppTypography.body,
                fontWeight = FontWeight.Bold
            )
            // The right-hand hint names a channel only for ALIPAY_DIRECT and the two Yike methods.
            // Any other method, including both transfers, shows the generic prompt.
            Text(
                when (selected) {
                    RechargeMethod.ALIPAY_DIRECT, RechargeMethod.YIKE_ALIPAY -> "支付宝"
                    RechargeMethod.YIKE_WECHAT -> "微信支付"
                    else -> "请选择"
                },
                color = RechargeHint,
                style = AppTypography.hint
            )
        }
        // A method not matched by any branch renders just the header row above.
        when (selected) {
            // The direct method has one fixed channel that is always shown selected. Its click
            // handler is a no-op remembered once.
            RechargeMethod.ALIPAY_DIRECT -> RechargeChannelCard(
                name = "支付宝",
                detail = "App 收银台",
                method = RechargeMethod.ALIPAY_DIRECT,
                selected = true,
                onClick = remember {
                    {}
                }
            )
            RechargeMethod.YIKE_ALIPAY, RechargeMethod.YIKE_WECHAT -> {
                // Both Yike channels are always listed. One missing from availableMethods is
                // passed available = false rather than hidden.
                listOf(RechargeMethod.YIKE_ALIPAY, RechargeMethod.YIKE_WECHAT).forEach { method ->
                    val available = state.availableMethods.contains(method)
                    RechargeChannelCard(
                        name = if (method == RechargeMethod.YIKE_ALIPAY) "支付宝" else "微信支付",
                        detail = if (available) "可支付" else "微信支付暂时不可用",
                        method = method,
                        enabled = available,
                        selected = selected == method,
                        onClick = remember(method, state, onMethod) {
                            {
                                // Compares against selected from this composition. Tapping the
                                // current channel is ignored, while tapping the other one switches
                                // method through onMethod.
                                if (selected != method) {
                                    onMethod(method)
                                }
                            }
                        }
                    )
                }
            }
            RechargeMethod.ALIPAY_TRANSFER, RechargeMethod.BANK_TRANSFER -> {
                // ALIPAY_TRANSFER lists alipayAccounts and BANK_TRANSFER lists bankAccounts.
                val accounts = if (selected == RechargeMethod.ALIPAY_TRANSFER) {
                    state.alipayAccounts
                } else {
                    state.bankAccounts
                }
                // An empty list shows a padded notice naming the account type, and the forEach
                // below then emits nothing.
                if (accounts.isEmpty()) {
                    Text(
                        "暂无可用${if (selected == RechargeMethod.ALIPAY_TRANSFER) "支付宝" else "银行卡"}充值账号",
                        modifier = Modifier.padding(AppSpacing.large),
                        color = RechargeHint,
                        style = AppTypography.body
                    )
                }
                // Selection is matched by stableKey rather than object identity, so a rebuilt
                // account with the same key stays highlighted. Tapping the already selected
                // account does not call onAccount.
                accounts.forEach { account ->
                    RechargeAccountCard(
                        account = account,
                        selected = state.selectedAccount?.stableKey == account.stableKey,
                        onClick = remember(account, state, onAccount) {
                            {
                                if (state.selectedAccount?.stableKey != account.stableKey) {
                                    onAccount(account)
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}

/*
 * Supplies the parts of a recharge method picker. A filter turns the available methods into an
 * ordered tab list. A tap handler turns a tab into the concrete method passed to the callback. A
 * tile composable draws one tab. Both YIKE methods share one tab keyed by YIKE_ALIPAY, so the
 * filter shows that key and the tap handler resolves it back to a real YIKE method using the
 * current RechargeState.
 */

/**
 * Private aliases of theme colours let the gold selection accent, label colour and hint colour for
 * this screen change in one place.
 */

// The online-payment tab stands for both YIKE methods: keep the current YIKE choice,
// otherwise prefer YIKE_ALIPAY when it is available, else fall back to YIKE_WECHAT.
private fun selectRechargeTab(
    onSelectMethod: (RechargeMethod) -> Unit,
    method: RechargeMethod,
    state: RechargeState
) {
    val resolved = if (method == RechargeMethod.YIKE_ALIPAY) {
        // For example, if the current method is YIKE_WECHAT, tapping the shared tab keeps
        // YIKE_WECHAT. If the current method is BANK_TRANSFER and only YIKE_WECHAT is available,
        // YIKE_ALIPAY is skipped and the result is YIKE_WECHAT. The last fallback is not checked
        // against availableMethods.
        state.method?.takeIf { it == RechargeMethod.YIKE_ALIPAY || it == RechargeMethod.YIKE_WECHAT }
            ?: RechargeMethod.YIKE_ALIPAY.takeIf { it in state.availableMethods }
            ?: RechargeMethod.YIKE_WECHAT
    } else {
        // Every other tab maps to itself unchanged.
        method
    }
    onSelectMethod(resolved)
}

// Tabs shown in fixed order; the YIKE_ALIPAY tab is visible if either YIKE method is available.
fun rechargeVisibleTabs(available: List<RechargeMethod>): List<RechargeMethod> =
    listOf(
        RechargeMethod.ALIPAY_DIRECT,
        RechargeMethod.YIKE_ALIPAY,
        RechargeMethod.ALIPAY_TRANSFER,
        RechargeMethod.BANK_TRANSFER
    ).filter { method ->
        if (method == RechargeMethod.YIKE_ALIPAY) {
            // For example, available [BANK_TRANSFER, YIKE_WECHAT] gives [YIKE_ALIPAY,
            // BANK_TRANSFER]. Input order and duplicates do not matter, YIKE_WECHAT never becomes
            // its own tab, and an empty list gives no tabs.
            RechargeMethod.YIKE_ALIPAY in available || RechargeMethod.YIKE_WECHAT in available
        } else {
            method in available
        }
    }

// Bordered tile with icon, label and hint; a gold check badge marks the selected method.
@Composable
private fun RechargeMethodCard(
    method: RechargeMethod,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val onlinePayment = "\u5728\u7ebf\u652f\u4ed8"
    // The when is an expression, so it must cover every RechargeMethod, and a new method will not
    // compile until it gets a label here. Both YIKE methods use the same text as onlinePayment.
    val label = when (method) {
        RechargeMethod.ALIPAY_DIRECT -> "\u652f\u4ed8\u5b9d\u76f4\u5145"
        RechargeMethod.YIKE_ALIPAY, RechargeMethod.YIKE_WECHAT -> "\u5728\u7ebf\u652f\u4ed8"
        RechargeMethod.ALIPAY_TRANSFER -> "\u652f\u4ed8\u5b9d\u8f6c\u8d26"
        RechargeMethod.BANK_TRANSFER -> "\u94f6\u884c\u5361"
    }
    // clip comes before background so the fill follows the card shape. The click modifier is last
    // so the whole tile, border included, reacts to taps. Width comes from the caller's modifier,
    // and height is at least 100 dp.
    Box(
        modifier = modifier
            .heightIn(min = 100.dp)
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .border(
                width = if (selected) AppBorders.emphasis else AppBorders.standard,
                color = if (selected) RechargeGold else AppColors.border,
                shape = AppShapes.card
            )
            .noRippleClickable(onClick)
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            RechargeMethodIcon(method)
            Spacer(Modifier.height(AppSpacing.tiny))
            Text(
                text = label,
                color = RechargeText,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                style = AppTypography.hint
            )
            // Only ALIPAY_DIRECT and YIKE_ALIPAY get onlinePayment as their hint. Every other
            // method, YIKE_WECHAT included, gets the other hint text.
            Text(
                text = if (method != RechargeMethod.ALIPAY_DIRECT && method != RechargeMethod.YIKE_ALIPAY) {
                    "\u8f6c\u8d26\u5145\u503c"
                } else {
                    onlinePayment
                },
                color = RechargeHint,
                maxLines = 1,
                style = AppTypography.assistLabel
            )
        }
        // The badge is aligned to the top-end corner of the outer Box, drawn over the centred
        // column, and composed only while selected.
        if (selected) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(AppSpacing.tiny)
                    .size(14.dp)
                    .background(RechargeGold, AppShapes.circle),
                contentAlignment = Alignment.Center
            ) {
                CheckMark(Modifier.size(8.dp))
            }
        }
    }
}

/*
 * Draws the small icons used on the recharge screen: a two-stroke check mark on a Canvas, and a
 * 32dp icon for each recharge method. Bank transfer gets a gold circle holding a white bank glyph.
 * The two YIKE methods share one online-pay image, and every other method falls back to a single
 * default image. Colors come from the file-level aliases of AppColors.
 */

@Composable
private fun CheckMark(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // The dp width becomes pixels, and every point is a fraction of the canvas size, so the
        // mark scales with whatever size the modifier gives it.
        val strokeWidth = 1.5.dp.toPx()
        // The short stroke runs down to the vertex; in a 20px box that is (2.4, 10) to (8, 16).
        drawLine(
            color = RechargeText,
            start = Offset(size.width * 0.12f, size.height * 0.50f),
            end = Offset(size.width * 0.40f, size.height * 0.80f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
        // It starts at the same vertex, so the rounded caps join into one mark rising to the top
        // right.
        drawLine(
            color = RechargeText,
            start = Offset(size.width * 0.40f, size.height * 0.80f),
            end = Offset(size.width * 0.90f, size.height * 0.18f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
    }
}

@Composable
private fun RechargeMethodIcon(method: RechargeMethod) {
    if (method == RechargeMethod.BANK_TRANSFER) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(RechargeGold, AppShapes.circle),
            contentAlignment = Alignment.Center,
        ) {
            // The 19dp glyph sits centered in the 32dp circle and is tinted white whatever its
            // source colors.
            Image(
                painter = painterResource(Res.drawable.shop_bank),
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                colorFilter = ColorFilter.tint(Color.White),
            )
        }
    } else {
        val resource = when (method) {
            // Any method not listed here, including new enum values, falls to zfb_icon.
            RechargeMethod.YIKE_ALIPAY, RechargeMethod.YIKE_WECHAT -> Res.drawable.online_pay_icon
            else -> Res.drawable.zfb_icon
        }
        Image(
            painter = painterResource(resource),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
        )
    }
}

/*
 * Draws a tappable card for one recharge channel: a 32 dp badge, a bold name over a hint-coloured
 * detail line, and a round selection mark at the trailing edge. The caller owns the selected and
 * enabled state and gets taps back through onClick. The card does not change its own selection;
 * RechargeSelectionMark redraws from the selected flag on each recomposition.
 */

/**
 * Aliases for shared theme colours, so the card and the mark use the same gold, text and hint
 * tones.
 */

@Composable
private fun RechargeChannelCard(
    name: String,
    detail: String,
    method: RechargeMethod,
    enabled: Boolean = true,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // Modifier order matters here. Clip comes before background, so the surface fill takes the
    // largeCard corners. The click handler sits outside the padding, so the whole card, padding
    // included, can be tapped.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 68.dp)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .then(
                if (enabled) {
                    // A disabled card gets a plain Modifier and no click handler, so onClick is
                    // never called for it.
                    Modifier.noRippleClickable(onClick)
                } else Modifier,
            )
            // Disabled channels are drawn dimmed.
            .graphicsLayer { alpha = if (enabled) 1f else 0.6f }
            .padding(horizontal = AppSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only YIKE_WECHAT gets the WeChat badge; every other RechargeMethod value falls through
        // to zfb_icon.
        val badgeRes = if (method == RechargeMethod.YIKE_WECHAT) {
            Res.drawable.bank_card_filled_wechat
        } else Res.drawable.zfb_icon
        Image(
            painter = painterResource(badgeRes),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
        )
        Spacer(Modifier.width(AppSpacing.medium))
        // weight(1f) lets the text column take the leftover width, which keeps the selection mark
        // at the trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.micro),
        ) {
            Text(
                name,
                color = RechargeText,
                fontWeight = FontWeight.Bold,
                style = AppTypography.sectionTitle,
            )
            Text(detail, color = RechargeHint, style = AppTypography.hint)
        }
        RechargeSelectionMark(selected)
    }
}

@Composable
private fun RechargeSelectionMark(selected: Boolean) {
    Box(
        modifier = Modifier
            .size(18.dp)
            .then(
                if (selected) {
                    // A selected mark is a filled gold circle. An unselected mark is an empty
                    // circle outlined in the hint colour.
                    Modifier.background(RechargeGold, AppShapes.circle)
                } else Modifier.border(AppBorders.emphasis, RechargeHint, AppShapes.circle),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The check is drawn only when selected, centred in the 18 dp circle at 10 dp.
        if (selected) {
            CheckMark(Modifier.size(10.dp))
        }
    }
}

/*
 * Renders two private wallet recharge building blocks from a RechargeAccount: a selectable card
 * that summarises one account, and a bank transfer panel whose fields can be copied. Both branch
 * on RechargeMethod, and only BANK_TRANSFER uses cardNumber and bankName. Neither keeps its own
 * state: selection and copy handling come from the caller through selected, onClick and onCopy.
 */

/**
 * Both composables share these colours, so primary lines and hint lines look the same on the card
 * and in the panel.
 */

/**
 * Draws one account as a tappable row. The selected flag only changes RechargeSelectionMark, so
 * the caller must update it from onClick.
 */
@Composable
private fun RechargeAccountCard(
    account: RechargeAccount,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Bank transfer cards show an extra card number line, so they are taller
    val topInfoHeight =
        if (account.method == RechargeMethod.BANK_TRANSFER) 91.dp else 69.dp

    // heightIn sets a minimum only, so larger text can still make the row taller. clip comes
    // before background so the fill follows the card shape, and the padding is applied after
    // noRippleClickable so the padded edge also takes taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = topInfoHeight)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .noRippleClickable(onClick = onClick)
            .padding(horizontal = AppSpacing.large),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RechargeMethodIcon(account.method)
        Spacer(modifier = Modifier.width(AppSpacing.medium))
        // weight(1f) gives the text column all the width left over, which keeps the selection mark
        // against the trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
            horizontalAlignment = Alignment.Start
        ) {
            // Every line is limited to one line of text, so a long name or number is cut off
            // rather than making the card taller.
            Text(
                text = account.username,
                style = if (account.method == RechargeMethod.BANK_TRANSFER) {
                    AppTypography.sectionTitle
                } else {
                    AppTypography.body
                },
                color = RechargeText,
                fontWeight = FontWeight.Bold,
                lineHeight = AppTypography.proportionalLineHeight,
                maxLines = 1
            )
            // A bank transfer account shows three lines (name, formatted card number, bank name)
            // to fill the 91dp minimum. Other methods show two lines (name and account) for 69dp.
            if (account.method == RechargeMethod.BANK_TRANSFER) {
                Text(
                    text = formatRechargeCardNumber(account.cardNumber),
                    style = AppTypography.body,
                    color = RechargeText,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Text(
                    text = account.bankName,
                    style = AppTypography.hint,
                    color = RechargeHint,
                    maxLines = 1
                )
            } else {
                Text(
                    text = account.account,
                    style = AppTypography.hint,
                    color = RechargeHint,
                    maxLines = 1
                )
            }
        }
        RechargeSelectionMark(selected = selected)
    }
}

/**
 * Shows the bank transfer receiving details (card number, payee name, bank name). Each field gives
 * its own text to onCopy.
 */
@Composable
private fun RechargeBankTransferSummary(
    account: RechargeAccount,
    onCopy: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surfaceMuted)
            .padding(AppSpacing.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            RechargeMethodIcon(RechargeMethod.BANK_TRANSFER)
            Spacer(modifier = Modifier.width(AppSpacing.medium))
            Text(
                text = "银行卡转账",
                style = AppTypography.body,
                color = RechargeText,
                fontWeight = FontWeight.Bold
            )
        }
        // The card number is shown formatted, but copyValue passes the raw cardNumber, so the
        // copied text has none of the display formatting.
        RechargeBankAccountField(
            label = "银行账号",
            value = formatRechargeCardNumber(account.cardNumber),
            copyValue = account.cardNumber,
            onCopy = onCopy
        )
        // The name and bank name are shown and copied exactly as stored, with no formatting.
        RechargeBankAccountField(
            label = "收款人姓名",
            value = account.username,
            copyValue = account.username,
            onCopy = onCopy
        )
        RechargeBankAccountField(
            label = "开户行",
            value = account.bankName,
            copyValue = account.bankName,
            onCopy = onCopy
        )
    }
}

/*
 * Renders one bank-account line of the recharge screen, showing a label and a value, with a button
 * that hands a copy string to the caller. The function does no copying itself and keeps no state.
 * Everything it needs comes in as parameters, and its only output is the onCopy callback.
 */

/**
 * The label is drawn in the primary text colour and the value in the hint colour.
 */

// Bank account row: label and value on the left, a copy button on the right, a divider below.
@Composable
private fun RechargeBankAccountField(
    label: String,
    value: String,
    copyValue: String,
    onCopy: (String) -> Unit,
) {
    // The Row and the divider Box are emitted as two siblings, so the parent layout decides how
    // they stack.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = AppSpacing.medium, top = AppSpacing.large, end = AppSpacing.medium, bottom = AppSpacing.small),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all the width the button leaves, which pushes the button
        // to the far end.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = AppTypography.hint, color = RechargeText, fontWeight = FontWeight.Bold)
            Text(value, style = AppTypography.body, color = RechargeHint)
        }
        // The callback gets copyValue rather than value, so the copied text can differ from the
        // text shown. The button uses the minimum button height as its touch target, while the
        // icon inside stays small.
        IconButton(onClick = { onCopy(copyValue) }, modifier = Modifier.size(AppSizes.buttonMinHeight)) {
            Image(
                painter = painterResource(Res.drawable.shop_copy),
                contentDescription = "复制$label",
                modifier = Modifier.size(AppSizes.iconSmall),
                colorFilter = ColorFilter.tint(AppColors.textGold),
            )
        }
    }
    // A full-width box one hairline tall, filled with the divider colour, draws the rule under the
    // row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(AppBorders.hairline)
            .background(AppColors.rechargeAccountDivider),
    )
}

/*
 * Renders the body of the recharge form from a RechargeState, stacking cards for the payment
 * method, the amount and, for offline methods only, transfer details and a guide. The composable
 * keeps no state of its own: every edit, copy, voucher pick or voucher removal goes out through a
 * callback, and the screen redraws from the new state passed back in. isOnlineRecharge splits the
 * layout in two. Online methods get a selected-method card and a fee preview built from the typed
 * amount and rechargePreviewRate, then stop early. Offline methods show the receiving account with
 * a copy action, an order-number field, a single voucher upload and an optional HTML guide.
 */

/**
 * Screen-local aliases for theme colours, so the cards below share one palette and a single theme
 * token change restyles all of them.
 */

/**
 * Emits several sibling cards with no wrapping container, so the caller's layout decides how they
 * stack and how far apart they sit. The callbacks get raw values: onAmount and onOrderNo receive
 * the unfiltered field text, and onCopy receives the exact string to place on the clipboard.
 */
@Composable
private fun RechargeFormStep(
    state: RechargeState,
    onAmount: (String) -> Unit,
    onOrderNo: (String) -> Unit,
    onPickVoucher: () -> Unit,
    onRemoveVoucher: () -> Unit,
    onCopy: (String) -> Unit,
) {
    // May be null; every account-dependent element (copy action, bank summary, account lines) is
    // guarded on it, so a missing account just hides those parts.
    val account = state.selectedAccount
    // Computed once and reused for every branch below, so one method always gets one consistent
    // layout: card heights, icon, texts, fee preview and the early return.
    val online = state.method.isOnlineRecharge()

    // The minimum card height is picked per method: 121dp for online, 163dp for bank transfer and
    // 142dp for the other offline methods.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (online) 121.dp else if (state.method == RechargeMethod.BANK_TRANSFER) 163.dp else 142.dp)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .padding(AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "充值方式",
                color = RechargeText,
                style = AppTypography.body,
                fontWeight = FontWeight.Bold,
            )
            // Copies account.account, falling back to cardNumber when the account string is blank
            // or whitespace. For example, an account with an empty account field and a card number
            // copies the card number.
            if (!online && account != null) {
                Row(
                    modifier = Modifier.noRippleClickable { onCopy(account.account.ifBlank { account.cardNumber }) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painterResource(Res.drawable.shop_copy),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        colorFilter = ColorFilter.tint(AppColors.textGold),
                    )
                    Spacer(Modifier.width(AppSpacing.tiny))
                    Text(
                        "复制账户",
                        color = AppColors.textGold,
                        style = AppTypography.compactAction,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        Spacer(Modifier.height(AppSpacing.medium))

        // Bank transfer with a known account hands the whole summary, including its own copy
        // wiring, to RechargeBankTransferSummary. Every other case, including bank transfer with a
        // null account, falls through to the generic method row.
        if (state.method == RechargeMethod.BANK_TRANSFER && account != null) {
            RechargeBankTransferSummary(account, onCopy)
        } else {
            // Online rows get a white fill with a gold emphasis border to read as a selected
            // option; offline rows sit on the page background with no border.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = if (online) 60.dp else if (state.method == RechargeMethod.BANK_TRANSFER) 102.dp else 81.dp)
                    .clip(AppShapes.card)
                    .background(if (online) Color.White else RechargePageBg)
                    .then(if (online) Modifier.border(AppBorders.emphasis, RechargeGold, AppShapes.card) else Modifier)
                    .padding(AppSpacing.medium),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
            ) {
                // Among online methods only YIKE_WECHAT gets the WeChat drawable; every other
                // online method shows the Alipay icon.
                if (online) {
                    Image(
                        painterResource(
                            if (state.method == RechargeMethod.YIKE_WECHAT) {
                                Res.drawable.bank_card_filled_wechat
                            } else {
                                Res.drawable.zfb_icon
                            },
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                    )
                } else {
                    RechargeMethodIcon(state.method)
                }

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(if (online) AppSpacing.micro else AppSpacing.tiny),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // This when has no else, so it must cover every RechargeMethod value; adding a
                    // new enum entry will not compile until it gets a title here. Both YIKE
                    // methods share one title.
                    Text(
                        when (state.method) {
                            RechargeMethod.ALIPAY_DIRECT -> "支付宝直充"
                            RechargeMethod.YIKE_ALIPAY,
                            RechargeMethod.YIKE_WECHAT,
                            -> "在线支付"
                            RechargeMethod.ALIPAY_TRANSFER -> "支付宝转账"
                            RechargeMethod.BANK_TRANSFER -> "银行卡转账"
                        },
                        color = RechargeText,
                        style = if (online) AppTypography.sectionTitle else AppTypography.body,
                        fontWeight = FontWeight.Bold,
                        lineHeight = AppTypography.sectionTitle.lineHeight,
                    )
                    // Unlike the title, this when has an else, so any method not named here,
                    // including a new one, silently shows the Alipay mini-program cashier text.
                    if (online) {
                        Text(
                            when (state.method) {
                                RechargeMethod.ALIPAY_DIRECT -> "支付宝 App 收银台"
                                RechargeMethod.YIKE_WECHAT -> "微信小程序收银台"
                                else -> "支付宝小程序收银台"
                            },
                            color = RechargeHint,
                            style = AppTypography.hint,
                            maxLines = 1,
                        )
                    } else if (account != null) {
                        // Offline accounts show the holder name on the first line and the account
                        // on the second, each cut to one line so long values cannot grow the card.
                        Text(
                            account.username,
                            color = if (state.method == RechargeMethod.BANK_TRANSFER) RechargeText else RechargeGray,
                            style = AppTypography.body,
                            fontWeight = if (state.method == RechargeMethod.BANK_TRANSFER) FontWeight.Bold else FontWeight.Normal,
                            lineHeight = AppTypography.body.lineHeight,
                            maxLines = 1,
                        )
                        Text(
                            if (state.method == RechargeMethod.BANK_TRANSFER) formatRechargeCardNumber(account.cardNumber) else account.account,
                            color = if (state.method == RechargeMethod.BANK_TRANSFER) RechargeGray else RechargeHint,
                            style = AppTypography.body,
                            lineHeight = AppTypography.body.lineHeight,
                            maxLines = 1,
                        )
                        if (state.method == RechargeMethod.BANK_TRANSFER) {
                            Text(
                                account.bankName,
                                color = RechargeHint,
                                style = AppTypography.hint,
                                maxLines = 1,
                            )
                        }
                    }
                }

                // The gold circle with a check mark marks the online method as the selected
                // choice; offline rows never show it.
                if (online) {
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .background(RechargeGold, AppShapes.circle),
                        contentAlignment = Alignment.Center,
                    ) {
                        CheckMark(Modifier.size(8.dp))
                    }
                }
            }
        }
    }

    // The taller minimum height for online methods leaves room for the three fee rows added at the
    // end of this card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (online) 229.dp else 124.dp)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .padding(AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label differs between online and offline methods, and the red asterisk marks the
            // amount as required in both.
            Text(
                if (online) "入账本金" else "充值金额",
                color = RechargeText,
                style = AppTypography.body,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(AppSpacing.tiny))
            Text(
                "*",
                color = AppColors.error,
                style = AppTypography.body,
            )
        }
        Spacer(Modifier.height(AppSpacing.medium))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 37.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "¥",
                color = RechargeText,
                style = AppTypography.largeSymbol,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(AppSpacing.small))
            // The placeholder sits under the text field in the same Box. BasicTextField draws no
            // background of its own, so the hint shows through only while the amount is blank.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                if (state.amount.isBlank()) {
                    Text(
                        "最低 ${state.minimumAmount.formatYuan()} 元",
                        color = RechargeHint,
                        style = AppTypography.pageTitle,
                    )
                }
                // Every keystroke goes straight to onAmount with no filtering here. The decimal
                // keyboard only suggests input, so the minimum and two-decimal rules must be
                // enforced by whoever handles onAmount.
                BasicTextField(
                    value = state.amount,
                    onValueChange = onAmount,
                    modifier = Modifier.fillMaxWidth().testTag("recharge_amount_input"),
                    singleLine = true,
                    textStyle = AppTypography.pageTitle.copy(
                        color = RechargeText,
                        fontWeight = FontWeight.Normal,
                        lineHeight = AppTypography.proportionalLineHeight,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(AppColors.divider),
        )
        Spacer(Modifier.height(if (online) AppSpacing.medium else AppSpacing.small))
        // The minimum comes from state.minimumAmount; the two-decimal limit appears only as text
        // in this composable.
        Text(
            text = "最低 ${state.minimumAmount.formatYuan()} 元，最多保留两位小数",
            color = RechargeHint,
            style = AppTypography.hint,
            lineHeight = AppTypography.hint.lineHeight,
        )

        if (online) {
            Spacer(Modifier.height(AppSpacing.medium))
            // Blank or unparseable input makes Money.ofYuan throw or return null, and either case
            // falls back to zero fen. A half-typed amount therefore previews a fee of ¥0.00
            // instead of crashing.
            val amountMoney = runCatching { Money.ofYuan(state.amount) }.getOrNull() ?: Money.ofFen(0L)
            // A null rate means no preview is available, and each fee row below then shows its
            // fallback text in place of a number.
            val feeRate = rechargePreviewRate(state)
            // Fee is rounded down to whole fen and never negative
            val feeMoney = feeRate?.let { Money.ofFen(floor(amountMoney.fen * it / 100.0).toLong().coerceAtLeast(0L)) }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                horizontalAlignment = Alignment.Start,
            ) {
                // The first two rows show the rate as a percentage and the fee in yuan, each
                // falling back to a placeholder when feeRate is null.
                DirectFeeRow("手续费比例", feeRate?.let { formatRechargePercent(it) } ?: "以收银台为准")
                DirectFeeRow("手续费", feeMoney?.let { "¥${it.formatYuan()}" } ?: "待确认")
                // Adds fee to amount in fen before formatting, so no rounding error creeps in. For
                // example, 10000 + 60 fen shows ¥100.60. The row is flagged as the emphasised
                // total.
                DirectFeeRow("实际支付", feeMoney?.let { "¥${Money.ofFen(amountMoney.fen + it.fen).formatYuan()}" } ?: "以收银台为准", true)
            }
        }
    }

    // Online methods end here. The transfer-info and guide cards below apply only to offline
    // methods, so anything added after this line is skipped for online payments.
    if (online) return

    // Holds the two inputs an offline transfer needs: the payment platform's order number and one
    // transfer voucher image.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 223.dp)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .padding(AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "转账信息",
            color = RechargeText,
            style = AppTypography.body,
            fontWeight = FontWeight.Bold,
        )

        Spacer(Modifier.height(AppSpacing.medium))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 35.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("订单号", color = RechargeText, style = AppTypography.body)
            Text(" *", color = AppColors.error, style = AppTypography.body)
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // Uses the same stacking trick as the amount field, with the hint drawn under a
                // right-aligned text field and visible only while orderNo is blank.
                if (state.orderNo.isBlank()) {
                    Text("请输入支付平台订单号", color = RechargeHint, style = AppTypography.body)
                }
                BasicTextField(
                    value = state.orderNo,
                    onValueChange = onOrderNo,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("recharge_order_input"),
                    singleLine = true,
                    textStyle = AppTypography.body.copy(
                        textAlign = TextAlign.End,
                        color = RechargeText,
                        lineHeight = AppTypography.proportionalLineHeight,
                    ),
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(AppColors.divider),
        )

        Spacer(Modifier.height(AppSpacing.medium))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Text("转账凭证", color = RechargeText, style = AppTypography.body)
                Text(" *", color = AppColors.error, style = AppTypography.body)
            }
            // The counter is driven only by whether voucherUrl is blank, because the state holds
            // at most one voucher URL.
            Text(
                if (state.voucherUrl.isBlank()) "0/1" else "1/1",
                color = RechargeHint,
                style = AppTypography.hint,
            )
        }

        Spacer(Modifier.height(AppSpacing.small))

        // With a voucher present, a cropped preview and a remove button replace the upload box, so
        // picking again requires removing the current voucher first.
        if (state.voucherUrl.isNotBlank()) {
            Box(
                modifier = Modifier.size(80.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                AsyncImage(
                    model = state.voucherUrl,
                    contentDescription = "转账凭证",
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(AppShapes.image),
                    contentScale = ContentScale.Crop,
                )
                // The remove button is placed top-end over the preview and calls onRemoveVoucher;
                // this composable does not clear voucherUrl itself.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(32.dp)
                        .clip(AppShapes.circle)
                        .background(Color(0xB3000000))
                        .noRippleClickable(onClick = onRemoveVoucher),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painterResource(Res.drawable.figma_product_spec_close_vector),
                        contentDescription = "删除凭证",
                        modifier = Modifier.size(18.dp),
                        colorFilter = ColorFilter.tint(Color.White),
                    )
                }
            }
        } else {
            // The box stays clickable in both the idle and uploading states, because onPickVoucher
            // is attached regardless of isUploading.
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .noRippleClickable(onClick = onPickVoucher),
                contentAlignment = Alignment.Center,
            ) {
                // Draws the dashed outline by hand, with 4dp dashes and 4dp gaps. The corner
                // radius comes from AppShapes.card's top-start corner resolved against this box's
                // size, so the outline matches the card rounding.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawRoundRect(
                        color = RechargeHint,
                        cornerRadius = CornerRadius(AppShapes.card.topStart.toPx(size, this), AppShapes.card.topStart.toPx(size, this)),
                        style = Stroke(
                            width = AppBorders.standard.toPx(),
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(4.dp.toPx(), 4.dp.toPx()),
                            ),
                        ),
                    )
                }
                // While isUploading is true, a spinner takes the place of the plus sign and the
                // upload label.
                if (state.isUploading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(AppSizes.progress),
                        color = RechargeGold,
                        strokeWidth = AppBorders.progress,
                    )
                } else {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("+", color = RechargeHint, style = AppTypography.largeSymbol)
                        Text("上传凭证", color = RechargeHint, style = AppTypography.assistLabel)
                    }
                }
            }
        }
    }

    // ALIPAY_TRANSFER uses alipayGuide and every other method that reaches this line uses
    // bankGuide. A blank guide hides the card entirely.
    val guide = if (state.method == RechargeMethod.ALIPAY_TRANSFER) state.alipayGuide else state.bankGuide
    if (guide.isNotBlank()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 108.dp)
                .clip(AppShapes.largeCard)
                .background(AppColors.surface)
                .padding(AppSpacing.large),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "转账示例",
                color = RechargeText,
                style = AppTypography.body,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(AppSpacing.small))
            // The guide string is rendered through HtmlContent, so it is treated as markup rather
            // than plain text.
            HtmlContent(guide, color = RechargeHint)
        }
    }
}

/*
 * Renders the wallet recharge flow's fee rows and its bottom action bar, and works out the fee
 * rate and percent text for online payment methods. The bar is driven by `RechargeState`: step 0
 * shows a single Next button gated by `methodSelectionError`, and later steps show the agreement
 * row with Submit and Previous actions. Whether the method counts as online sets the primary
 * button's label and enablement. All taps are passed up as callbacks and no state is kept here.
 */

/**
 * Only these three methods count as online; every other method takes the offline submit path in
 * the bottom bar.
 */
private fun RechargeMethod.isOnlineRecharge(): Boolean = this == RechargeMethod.ALIPAY_DIRECT || this == RechargeMethod.YIKE_ALIPAY || this == RechargeMethod.YIKE_WECHAT

private fun RechargeMethod.requiresTransferAccount(): Boolean = this == RechargeMethod.ALIPAY_TRANSFER || this == RechargeMethod.BANK_TRANSFER

// Fee rate of the selected online method; null when unknown, not finite or negative.
fun rechargePreviewRate(state: RechargeState): Double? {
    val rate = when (state.method) {
        RechargeMethod.ALIPAY_DIRECT -> state.directAlipayFeeRatePercent
        RechargeMethod.YIKE_ALIPAY -> state.yikeAlipayFeeRatePercent?.toDoubleOrNull()
        RechargeMethod.YIKE_WECHAT -> state.yikeWechatFeeRatePercent?.toDoubleOrNull()
        else -> null
    }
    // NaN, infinities and negatives such as -0.5 become null, so callers treat them like an
    // unknown rate.
    return rate?.takeIf { it.isFinite() && it >= 0.0 }
}

// Whole rates are shown without a fraction part.
fun formatRechargePercent(rate: Double): String =
    (if (rate % 1.0 == 0.0) rate.toInt().toString() else rate.toString()) + "%"

/**
 * A two-column label and value row; `emphasize` makes the value red and bold in the section title
 * style.
 */
@Composable
private fun DirectFeeRow(label: String, value: String, emphasize: Boolean = false) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(
            label,
            color = if (emphasize) RechargeText else RechargeHint,
            fontWeight = if (emphasize) FontWeight.Medium else FontWeight.Normal,
            style = AppTypography.body
        )
        // The line height always comes from `sectionTitle`, so plain and emphasized rows share the
        // same height.
        Text(
            value,
            color = if (emphasize) RechargeRed else RechargeText,
            fontWeight = if (emphasize) FontWeight.Bold else FontWeight.Normal,
            lineHeight = AppTypography.sectionTitle.lineHeight,
            style = if (emphasize) AppTypography.sectionTitle else AppTypography.body
        )
    }
}

/**
 * Bottom bar of the recharge flow; callbacks are only invoked, and the step and agreement changes
 * they trigger are made by the caller.
 */
@Composable
private fun RechargeBottomBar(
    state: RechargeState, canSubmit: Boolean, onNext: () -> Unit, onPrevious: () -> Unit,
    onToggleAgreement: () -> Unit, onOpenAgreement: () -> Unit, onOpenAntiFraud: () -> Unit, onSubmit: () -> Unit
) {
    val onlineRecharge = state.method.isOnlineRecharge()
    val safeAreaInsets = LocalAppHostSafeAreaInsets.current
    val density = LocalDensity.current
    // The host bottom inset is added as a window inset and also taken off the bottom padding, so
    // with medium 12dp and an inset of 20dp the padding becomes 0 instead of stacking.
    val bottomHostInset = appHostInsetToLocal(safeAreaInsets.bottom, density)
    Column(
        modifier = Modifier.fillMaxWidth().background(AppColors.surface).imePadding().windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets(bottom = bottomHostInset)))
            .padding(start = AppSpacing.large, top = AppSpacing.medium, end = AppSpacing.large, bottom = (AppSpacing.medium - bottomHostInset).coerceAtLeast(AppSpacing.none)),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // On step 0, Next is enabled only while `methodSelectionError` returns null.
        if (state.step == 0) {
            AppSubmitButton("下一步", onNext, enabled = state.methodSelectionError() == null)
        } else {
            // One checkbox stands for both agreements and shows checked only when both flags are
            // true; a tap goes to the single toggle callback.
            AppAgreementRow(checked = state.agreed && state.antiFraudAgreed, onToggle = onToggleAgreement, parts = listOf(
                AppAgreementText("我已阅读并同意"), AppAgreementText("《充值协议》", onClick = onOpenAgreement), AppAgreementText("《反诈安全协议》", onClick = onOpenAntiFraud)
            ))
            Spacer(Modifier.height(AppSpacing.medium))
            // Offline methods leave the primary button enabled even when `canSubmit` is false;
            // `isSubmitting` shows the loading state.
            AppSubmitActions(
                primary = AppSubmitAction(if (onlineRecharge) "立即充值" else "提交申请", onSubmit, enabled = canSubmit || !onlineRecharge, loading = state.isSubmitting),
                secondary = AppSubmitAction("上一步", onPrevious)
            )
        }
    }
}

@Composable
private fun RechargeBalanceHeader(balance: String, onBack: () -> Unit) {
    // Three-stop gradient at 0, 0.7 and 1 of the header height.
    val brush = Brush.verticalGradient(
        0f to Color(0xFF0F0E0A),
        0.7f to Color(0xFF2B1E12),
        1f to Color(0xFF44321A)
    )
    Column(modifier = Modifier.fillMaxWidth().background(brush)) {
        // 状态栏高度至少保留 44dp
        Spacer(modifier = Modifier.height(WindowInsets.statusBars.asPaddingValues().calculateTopPadding().coerceAtLeast(44.dp)))
        AppTopBar(
            title = "余额充值",
            pagePath = "recharge",
            includeStatusBarPadding = false,
            onBack = onBack,
            colors = AppTopBarDefaults.colors(Color.Transparent, Color.White, Color.White),
            layout = AppTopBarDefaults.standard44(
                AppTypography.pageTitle.fontSize,
                titleFontWeight = FontWeight.Bold
            ).copy(contentHeight = 48.dp, dividerColor = null)
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 99.dp)
                .padding(start = AppSpacing.large, top = AppSpacing.large, bottom = AppSpacing.large)
        ) {
            Text("可用余额", color = Color.White, fontWeight = FontWeight.Medium, style = AppTypography.body)
            Spacer(modifier = Modifier.height(AppSpacing.small))
            Text(
                "¥ " + formatRechargeBalance(balance),
                color = RechargeGold,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = AppTypography.largeAmount
            )
        }
    }
}

/** 整数部分每三位加逗号分组，保留负号和小数部分。 */
fun formatRechargeBalance(value: String): String {
    // limit = 2 keeps everything after the first dot as the fraction, so "1.2.3" is returned
    // unchanged.
    val parts = value.split('.', limit = 2)
    val integerPart = parts[0]
    val sign = if (integerPart.startsWith('-')) "-" else ""
    // Reversing before chunking makes groups count from the right. For "-1234567.8", "1234567"
    // reverses to "7654321", chunks to 765,432,1, and reverses back to "1,234,567". The result is
    // "-1,234,567.8". An empty string gives an empty result.
    val grouped = integerPart.removePrefix("-").reversed().chunked(3).joinToString(",").reversed()
    return sign + grouped + if (parts.size == 2) "." + parts[1] else ""
}

/** 纯数字卡号每四位空格分组，其他输入原样返回。 */
fun formatRechargeCardNumber(value: String): String {
    // Spaces are stripped first, so re-formatting already-grouped input is stable: "6222 0212
    // 3456" gives "622202123456" and then "6222 0212 3456" again.
    val digits = value.replace(" ", "")
    if (digits.isNotEmpty()) {
        // Any non-digit returns the caller's original text, spaces included.
        if (!digits.all { it.isDigit() }) return value
        return digits.chunked(4).joinToString(" ")
    }
    // Empty or all-space input is returned unchanged rather than as an empty string.
    return value
}
