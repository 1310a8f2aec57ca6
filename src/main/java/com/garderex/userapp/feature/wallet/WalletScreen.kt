/*
 * Draws the wallet's withdrawal page from a WalletState snapshot and sends every user action back
 * to WalletViewModel as a WalletEvent. Its parts: a rounded card section that stacks its children,
 * a bold section title, a clickable row for the chosen payout account, the amount form with its fee
 * lines, a bottom bar with an agreement checkbox and a submit button, bottom-sheet pickers for the
 * account and the coupon, and a confirmation dialog. None of the parts keeps state; the model
 * publishes every change. Account numbers are masked through maskAccount, yuan amounts and
 * basis-point rates are formatted by the helpers here.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent
import com.garderex.userapp.domain.model.Coupon
import com.garderex.userapp.domain.model.UserAccount
import com.garderex.userapp.feature.order.OrderBottomSheet
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.home_tips
import userapp.shared.generated.resources.shop_bank
import userapp.shared.generated.resources.shop_go
import userapp.shared.generated.resources.zfb_icon

/**
 * One primary text color is shared by the section title and the account label, so both change
 * together.
 */
private val WithdrawText = AppColors.textPrimary
private val WithdrawHint = AppColors.textHint
/**
 * The red is used for the currency sign and for a highlighted fee value.
 */
private val WithdrawRed = Color(0xFFFD5F3C)
private val WithdrawGold = AppColors.actionGold
private val WithdrawTipsBg = Color(0xFFFEF2CE)
/**
 * This color is hard-coded, so a change to AppColors won't restyle the dividers.
 */
private val WithdrawDivider = Color(0xFFF1F3F8)

@Composable
private fun WithdrawSection(content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background so the surface fill takes the card's rounded shape, and padding
    // comes last so it insets the content rather than the fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(AppSpacing.cardContent),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = WithdrawText, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
}

@Composable
private fun AccountRow(account: UserAccount?, onClick: () -> Unit) {
    // The click handler comes before padding, so taps on the padded edge count too, and heightIn
    // keeps the row at least 42 dp tall even when it only shows the placeholder.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 42.dp).clip(AppShapes.input)
            .background(AppColors.surfaceMuted).noRippleClickable(onClick)
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no account, the placeholder prompt takes the weighted space, which keeps the
        // chevron at the right edge.
        if (account == null) {
            Text("未选择账户，请添加", modifier = Modifier.weight(1f), color = AppColors.textSecondary, style = AppTypography.body)
        } else {
            // Weight 1f makes this group fill all the width to the left of the chevron.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Only the type "bank" shows shop_bank; every other type, including unknown ones,
                // shows zfb_icon.
                Image(
                    painter = painterResource(if (account.type == "bank") Res.drawable.shop_bank else Res.drawable.zfb_icon),
                    contentDescription = null,
                    modifier = Modifier.size(AppSizes.icon),
                )
                Spacer(modifier = Modifier.width(AppSpacing.tiny))
                // Bank accounts show the bank name when present; all others show the account name.
                Text(
                    if (account.type == "bank") account.bankName ?: account.name else account.name,
                    modifier = Modifier.weight(1f, fill = false),
                    color = WithdrawText,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.body,
                )
                Spacer(modifier = Modifier.width(AppSpacing.tiny))
                // The masked number has no weight, so it keeps its full width while the name
                // before it ellipsizes first.
                Text(maskAccount(account.number), color = AppColors.textSecondary, style = AppTypography.body)
            }
        }
        Spacer(modifier = Modifier.width(AppSpacing.tiny))
        Image(painter = painterResource(Res.drawable.shop_go), contentDescription = null, modifier = Modifier.size(AppSizes.iconSmall))
    }
}

/**
 * Keeps the first four and last four characters around "***", so "6222021234567890" becomes
 * "6222***7890". Numbers of eight or fewer characters, including empty ones, come back unchanged,
 * since the first and last four would already cover every character.
 */
private fun maskAccount(number: String): String {
    if (number.length <= 8) {
        return number
    }
    return "${number.take(4)}***${number.takeLast(4)}"
}

@Composable
private fun WithdrawConfirmation(
    amount: String,
    fee: String,
    received: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AppConfirmDialog(
        title = "提示",
        message = "确认提现 ¥$amount 吗？\n手续费：¥$fee\n实际到账：¥$received",
        confirmText = "确认",
        onConfirm = onConfirm,
        onDismissRequest = onDismiss,
        dismissText = "取消",
    )
}


/**
 * Unparseable input shows "0.00" instead of throwing.
 */
private fun displayAmount(value: String): String =
    runCatching { Money.ofYuan(value).formatYuan() }.getOrDefault("0.00")

// Formats basis points as a percentage, dropping trailing zeros of the fraction.
private fun formatRate(bps: Long): String {
    val safe = bps.coerceAtLeast(0)
    val whole = safe / 100
    // 250 bps gives "50", trimmed to "5", so "2.5%"; 5 gives "0.05%"; 200 gives "2%".
    val decimal = (safe % 100).toString().padStart(2, '0').trimEnd('0')
    return if (decimal.isEmpty()) "$whole%" else "$whole.$decimal%"
}

/**
 * WithdrawForm stacks three sections: the payout account, the amount with its fee breakdown, and
 * the coupon choice with optional tips.
 */
@Composable
private fun WithdrawForm(
    state: WalletState,
    model: WalletViewModel,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(AppSpacing.small),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        WithdrawSection {
            SectionTitle("到账账户")
            // The account row only renders state.selectedAccount, and tapping it asks the model to
            // open the picker.
            AccountRow(
                state.selectedAccount,
                { model.sendEvent(WalletEvent.OpenAccountPicker) },
            )
        }

        WithdrawSection {
            SectionTitle("提现金额")
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clip(AppShapes.input)
                    .background(AppColors.surfaceMuted)
                    .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "¥",
                    color = WithdrawRed,
                    fontWeight = FontWeight.Bold,
                    style = AppTypography.symbol,
                )
                Spacer(Modifier.width(AppSpacing.small))
                // The Box draws its children on top of each other, so the placeholder sits under
                // the empty text field rather than beside it.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // isBlank also treats an all-whitespace amount as empty, so the placeholder
                    // shows over those spaces as well.
                    if (state.withdrawAmount.isBlank()) {
                        Text(
                            text = "请输入提现金额",
                            color = WithdrawHint,
                            style = AppTypography.body,
                        )
                    }
                    // The field is fully controlled: onValueChange only sends AmountChanged, and
                    // the visible text updates only once the model writes the new withdrawAmount
                    // back into state.
                    BasicTextField(
                        value = state.withdrawAmount,
                        onValueChange = { model.sendEvent(WalletEvent.AmountChanged(it)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("withdraw_amount_input"),
                        enabled = state.isWithdrawing.not(),
                        textStyle = AppTypography.body.copy(
                            color = WithdrawText,
                            lineHeight = AppTypography.proportionalLineHeight,
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                }
                Spacer(Modifier.width(AppSpacing.small))
                // If either balance or its cashBalance is null, the label reads "--" instead of a
                // formatted amount.
                val availableText = state.balance?.cashBalance?.formatYuan() ?: "--"
                Text(
                    text = "可用余额$availableText",
                    color = WithdrawHint,
                    style = AppTypography.hint,
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)) {
                // A null fee shows as "0.00", so the row still renders before any fee has been
                // computed.
                FeeRow("提现手续费比例:${formatRate(state.feeRateBps)}", "提现手续费:¥${state.fee?.formatYuan() ?: "0.00"}")
                // A null received amount also falls back to "0.00", while the amount on the left
                // is passed through displayAmount rather than shown raw.
                FeeRow("提现金额:¥${displayAmount(state.withdrawAmount)}", "实际到账金额:¥${state.received?.formatYuan() ?: "0.00"}", true)
            }
        }

        WithdrawSection {
            // The whole row opens the coupon picker on tap, without a ripple.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .noRippleClickable { model.sendEvent(WalletEvent.OpenCouponPicker) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title box and the value text both take weight 1f, so each gets half the
                // row's spare width.
                Box(modifier = Modifier.weight(1f)) {
                    SectionTitle("提现加速券")
                }
                Text(
                    text = state.selectedCoupon?.name ?: if (state.coupons.isEmpty()) "暂无可用" else "请选择",
                    modifier = Modifier.weight(1f),
                    color = WithdrawHint,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.body,
                )
                Spacer(Modifier.width(AppSpacing.tiny))
                Image(
                    painter = painterResource(Res.drawable.shop_go),
                    contentDescription = null,
                    modifier = Modifier.size(AppSizes.iconSmall),
                )
            }
            // The tips panel is left out entirely when tipsContent is blank, so no empty yellow
            // box appears.
            if (state.tipsContent.isNotBlank()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(AppShapes.card)
                        .background(WithdrawTipsBg)
                        .padding(AppSpacing.medium),
                    verticalAlignment = Alignment.Top,
                ) {
                    Image(
                        painter = painterResource(Res.drawable.home_tips),
                        contentDescription = null,
                        modifier = Modifier.size(AppSizes.iconSmall),
                    )
                    Spacer(Modifier.width(AppSpacing.small))
                    // The weighted column keeps the HTML tips within the width left after the
                    // icon, so long text wraps instead of pushing past the row.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        HtmlContent(
                            html = state.tipsContent,
                            color = AppColors.textGold,
                            style = AppTypography.hint,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Both texts have weight 1f, so each gets half of the width left after the spacer. The right text
 * is end-aligned so its value sits on the trailing edge. highlightRight changes both color and
 * boldness together.
 */
@Composable
private fun FeeRow(
    left: String,
    right: String,
    highlightRight: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = left,
            modifier = Modifier.weight(1f),
            color = WithdrawHint,
            style = AppTypography.hint
        )
        Spacer(Modifier.width(AppSpacing.small))
        Text(
            text = right,
            modifier = Modifier.weight(1f),
            color = if (highlightRight) WithdrawRed else WithdrawHint,
            style = AppTypography.hint,
            fontWeight = if (highlightRight) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.End
        )
    }
}

@Composable
private fun SubmitBar(
    agreed: Boolean,
    enabled: Boolean,
    isSubmitting: Boolean,
    onToggleAgreement: () -> Unit,
    onOpenAgreement: () -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The background comes before the inset paddings, so the surface color also fills behind the
    // navigation bar and keyboard. Only the content is then pushed above those insets.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // Only the second text piece has an onClick, so tapping the agreement title calls
        // onOpenAgreement. The checkbox toggles through onToggleAgreement.
        AppAgreementRow(
            checked = agreed,
            onToggle = onToggleAgreement,
            parts = listOf(
                AppAgreementText(text = "阅读并同意"),
                AppAgreementText(text = "《提现协议》", onClick = onOpenAgreement)
            ),
            modifier = Modifier.testTag("withdraw_agreement_checkbox")
        )
        Spacer(Modifier.height(AppSpacing.medium))

        // 主按钮
        AppSubmitButton(
            text = "提交申请",
            onClick = onSubmit,
            enabled = enabled,
            loading = isSubmitting
        )
    }
}

@Composable
private fun AccountPicker(
    list: List<UserAccount>,
    account: UserAccount?,
    onSelect: (UserAccount) -> Unit,
    onAdd: () -> Unit,
    onDismiss: () -> Unit,
) {
    OrderBottomSheet(onDismiss = onDismiss) {
        Column(modifier = Modifier.padding(AppSpacing.large)) {
            Text(
                text = "选择到账账户",
                color = WithdrawText,
                fontWeight = FontWeight.Bold,
                style = AppTypography.pageTitle,
            )
            Spacer(Modifier.height(AppSpacing.medium))
            // Each account becomes one tappable row followed by a divider, so an empty list leaves
            // only the title and the button. A tap calls onSelect and nothing else, which keeps
            // the sheet open after a choice.
            list.forEach { item ->
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .noRippleClickable { onSelect(item) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the exact type string "bank" picks the bank drawable. Any other value,
                    // including a different case, gets the other icon.
                    Image(
                        painter = painterResource(
                            if (item.type == "bank") Res.drawable.shop_bank else Res.drawable.zfb_icon,
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                    )
                    Spacer(Modifier.width(AppSpacing.small))
                    Column(modifier = Modifier.weight(1f)) {
                        // Bank accounts show the bank name; any other account falls back to its name.
                        Text(
                            (item.bankName?.takeIf { item.type == "bank" } ?: item.name),
                            color = WithdrawText,
                            style = AppTypography.body,
                        )
                        // The row always shows the result of maskAccount rather than the raw
                        // number.
                        Text(
                            maskAccount(item.number),
                            color = WithdrawHint,
                            style = AppTypography.hint,
                        )
                    }
                    // Rows are matched by id, not by object identity. With account.id 7, only the
                    // row whose item.id is 7 gets the marker, even if it is a different instance.
                    if (account?.id == item.id) {
                        Text("已选择", color = WithdrawGold, style = AppTypography.body)
                    }
                }
                // The divider follows every row, including the last one, so a line always sits
                // just above the spacer and button.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(AppBorders.divider)
                        .background(WithdrawDivider),
                )
            }
            Spacer(Modifier.height(AppSpacing.medium))
            // The button never calls onSelect; it asks the caller to add a new payout account.
            Button(
                onClick = onAdd,
                modifier = Modifier.fillMaxWidth().heightIn(min = AppSizes.submitButtonMinHeight),
                shape = AppShapes.pill,
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = WithdrawGold,
                        contentColor = WithdrawText,
                    ),
                contentPadding = PaddingValues(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
            ) {
                walletAddPayoutAccountButtonContent()
            }
        }
    }
}

@Composable
private fun CouponPicker(
    list: List<Coupon>,
    coupon: Coupon?,
    onSelect: (Coupon?) -> Unit,
    onDismiss: () -> Unit,
) {
    OrderBottomSheet(onDismiss = onDismiss) { couponPickerContent(list, coupon, onSelect) }
}

/**
 * The ColumnScope receiver means callers can only use this inside a Column's content.
 */
@Composable
private fun ColumnScope.couponPickerContent(
    coupons: List<Coupon>,
    selected: Coupon?,
    onSelect: (Coupon?) -> Unit
) {
    Column(Modifier.padding(AppSpacing.large)) {
        Text("提现加速券", color = WithdrawText, style = AppTypography.pageTitle, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(AppSpacing.medium))
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .noRippleClickable { onSelect(null) },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("不使用加速券", color = WithdrawText, style = AppTypography.body)
            // The "no coupon" row is marked only when `selected` is null. If `selected` has an id
            // that matches none of the coupons, no row is marked at all.
            if (selected == null) {
                Text("已选择", color = WithdrawGold, style = AppTypography.body)
            }
        }
        coupons.forEach { coupon ->
            Box(Modifier.fillMaxWidth().height(AppBorders.divider).background(WithdrawDivider))
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .noRippleClickable { onSelect(coupon) },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the name column the remaining width, so the selected marker
                // stays at the row's end.
                Column(Modifier.weight(1f)) {
                    Text(
                        coupon.name,
                        color = WithdrawText,
                        style = AppTypography.body
                    )
                    // Coupons with a blank validity label show only their name.
                    if (coupon.validityLabel.isNotBlank()) {
                        Text(
                            coupon.validityLabel,
                            color = WithdrawHint,
                            style = AppTypography.assistLabel
                        )
                    }
                }
                // Selection is matched by id, so the marker shows even when `selected` is a
                // different Coupon instance with the same id.
                if (selected?.id == coupon.id) {
                    Text("已选择", color = WithdrawGold, style = AppTypography.body)
                }
            }
        }
        // With an empty list the loop draws nothing, so this hint sits below the "no coupon" row,
        // which is still shown and can still be tapped.
        if (coupons.isEmpty()) {
            Text(
                "暂无可用加速券",
                color = WithdrawHint,
                style = AppTypography.body,
                modifier = Modifier.padding(vertical = AppSpacing.large)
            )
        }
    }
}

/**
 * The withdrawal page: the form scrolls above the submit bar, and the pickers, the agreement sheet
 * and the confirmation dialog open from the flags in state. Effects go through
 * WalletEffectCollector, whose toast text is shown for a moment over the page.
 */
@Composable
fun WalletScreen(
    viewModel: WalletViewModel,
    onBack: () -> Unit,
    onAddAccount: () -> Unit,
    onNavigateToVerify: () -> Unit,
    onWithdrawSuccess: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    val toast = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(viewModel) {
        viewModel.sendEvent(WalletEvent.LoadWithdrawPage)
        viewModel.effect.collect(WalletEffectCollector(onAddAccount, onNavigateToVerify, onWithdrawSuccess, toast))
    }
    LaunchedEffect(toast.value) {
        if (toast.value != null) {
            delay(1800)
            toast.value = null
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(wPageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            WalletPageTopBar(title = "提现", pagePath = "pages/wallet/withdraw", onBack = onBack)
            Box(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                WithdrawForm(state, viewModel)
            }
            SubmitBar(
                agreed = state.agreed,
                enabled = true,
                isSubmitting = state.isWithdrawing,
                onToggleAgreement = { viewModel.sendEvent(WalletEvent.ToggleAgreement) },
                onOpenAgreement = { viewModel.sendEvent(WalletEvent.OpenAgreement) },
                onSubmit = { viewModel.sendEvent(WalletEvent.Withdraw) },
            )
        }

        if (state.showAccountPicker) {
            AccountPicker(
                list = state.accounts,
                account = state.selectedAccount,
                onSelect = { viewModel.sendEvent(WalletEvent.SelectAccount(it)) },
                onAdd = { viewModel.sendEvent(WalletEvent.AddAccount) },
                onDismiss = { viewModel.sendEvent(WalletEvent.DismissAccountPicker) },
            )
        }
        if (state.showCouponPicker) {
            CouponPicker(
                list = state.coupons,
                coupon = state.selectedCoupon,
                onSelect = { viewModel.sendEvent(WalletEvent.SelectCoupon(it)) },
                onDismiss = { viewModel.sendEvent(WalletEvent.DismissCouponPicker) },
            )
        }
        if (state.showAgreement) {
            AgreementSheet(
                title = "提现协议",
                content = state.agreementContent,
                onConfirm = { viewModel.sendEvent(WalletEvent.ConfirmAgreement) },
                onDismiss = { viewModel.sendEvent(WalletEvent.DismissAgreement) },
            )
        }
        if (state.showConfirmation) {
            WithdrawConfirmation(
                amount = displayAmount(state.withdrawAmount),
                fee = state.fee?.formatYuan() ?: "0.00",
                received = state.received?.formatYuan() ?: "0.00",
                onConfirm = { viewModel.sendEvent(WalletEvent.ConfirmWithdraw) },
                onDismiss = { viewModel.sendEvent(WalletEvent.DismissWithdrawConfirmation) },
            )
        }
        toast.value?.let { AppTip(it, Modifier.align(Alignment.Center)) }
    }
}
