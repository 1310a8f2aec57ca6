/*
 * Renders the checkout's payment-method picker from a CheckoutPaymentState and reports user
 * choices back only through callbacks, so the state itself is never changed here. The public
 * composable picks one of three bodies: a loading hint, an empty or error message, or a grid of
 * payment groups followed by a detail panel for the selected group. Group tiles pass the key from
 * selectionFor to onSelect, while the Online panel lists each online method as a
 * CheckoutOnlineChannel row that passes its own key. An optional integral-deduction section is
 * placed below the card and shares the same enabled gating.
 */
package com.garderex.userapp.feature.payment

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.feature.order.IntegralDeductionAction
import com.garderex.userapp.feature.order.IntegralDeductionSection
import com.garderex.userapp.feature.order.IntegralDeductionState
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.bank_card_filled_wechat
import userapp.shared.generated.resources.submit_order_alipay
import userapp.shared.generated.resources.submit_order_wallet

/**
 * Holds no state of its own. Selection, loading and errors all come from state, and every tap is
 * sent to onSelect, onRetry, onRecharge or onIntegralAction, so the caller must feed a new state
 * back for anything to change.
 */
@Composable
internal fun CheckoutPaymentSection(
    state: CheckoutPaymentState,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    title: String = "支付方式",
    testTag: String = "checkout_payment",
    onRetry: (() -> Unit)? = null,
    onRecharge: (() -> Unit)? = null,
    integral: IntegralDeductionState? = null,
    integralTestTag: String = "${testTag}_integral",
    onIntegralAction: (IntegralDeductionAction) -> Unit = {},
) {
    // The outer column holds the rounded card and, below it, the integral section, so that section
    // stays outside the card's clip and background.
    Column(modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag(testTag)
                .clip(AppShapes.largeCard)
                .background(AppColors.surface)
                .padding(AppSpacing.large),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = AppTypography.sectionTitle, fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
                // The small spinner beside the title shows on every reload, including when methods
                // are already listed.
                if (state.loading) {
                    Spacer(Modifier.width(AppSpacing.small))
                    CircularProgressIndicator(
                        Modifier.size(AppSizes.progressSmall).testTag("${testTag}_loading"),
                        color = AppColors.actionGold,
                        strokeWidth = AppBorders.progressThin,
                    )
                }
            }
            Spacer(Modifier.height(AppSpacing.medium))
            // Branch order matters: an empty list while loading shows the loading hint, an empty
            // list after loading shows state.error in the error color (or the empty-list hint in
            // secondary color when there is no error), and only a non-empty list reaches the grid.
            when {
                state.methods.isEmpty() && state.loading -> Text("支付方式加载中", Modifier, AppColors.textSecondary, style = AppTypography.hint)
                state.methods.isEmpty() -> Text(state.error ?: "当前暂无可用支付方式", Modifier, if (state.error == null) AppColors.textSecondary else AppColors.error, style = AppTypography.hint)
                else -> {
                    // With more than three groups the tiles wrap two per row (4 groups give 2 rows
                    // of 2), otherwise they share one row; weight(1f) splits each row's width
                    // evenly.
                    val itemsPerRow = if (state.groups.size > 3) 2 else 3
                    FlowRow(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                        maxItemsInEachRow = itemsPerRow,
                    ) {
                        state.groups.forEach { group ->
                            val selected = state.selectedMethod?.kind?.group == group
                            // A null key means the group has nothing selectable: the tile is
                            // dimmed to 0.6 alpha and cannot be tapped.
                            val key = state.selectionFor(group)
                            // Taps are also blocked while loading or when the state disables
                            // selection, but unlike a null key these cases do not dim the tile.
                            val enabled = state.selectionEnabled && !state.loading && key != null
                            Row(
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 34.dp)
                                    .testTag("${testTag}_${group.name}")
                                    .semantics { this.selected = selected }
                                    .alpha(if (key != null) 1f else 0.6f)
                                    .border(if (selected) AppBorders.emphasis else AppBorders.standard, if (selected) AppColors.actionGold else AppColors.border, AppShapes.card)
                                    .clickable(enabled, role = Role.RadioButton) { key?.let(onSelect) }
                                    .padding(horizontal = AppSpacing.small, vertical = AppSpacing.compact),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Hand-drawn radio indicator: a 14dp ring, with an 8dp filled dot
                                // inside when selected.
                                Box(Modifier.size(14.dp).border(AppBorders.emphasis, if (selected) AppColors.actionGold else AppColors.textHint, AppShapes.circle), contentAlignment = Alignment.Center) {
                                    if (selected) Box(Modifier.size(8.dp).clip(AppShapes.circle).background(AppColors.actionGold))
                                }
                                Spacer(Modifier.width(AppSpacing.tiny))
                                Text(group.title, Modifier.weight(1f, fill = false), style = AppTypography.body, color = if (selected) AppColors.textPrimary else AppColors.textSecondary, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                            }
                        }
                    }
                    // The detail panel follows the selected method's group, and nothing is added
                    // below the grid when no method is selected.
                    val selectedKind = state.selectedMethod?.kind
                    when (selectedKind?.group) {
                        CheckoutPaymentGroup.Balance -> {
                            Spacer(Modifier.height(AppSpacing.medium))
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Image(painterResource(Res.drawable.submit_order_wallet), null, Modifier.size(AppSizes.iconMedium))
                                Spacer(Modifier.width(AppSpacing.small))
                                Text("账户余额", Modifier.weight(1f), AppColors.textPrimary, style = AppTypography.body)
                                // The "--" placeholder is shown as it is; any other balance text
                                // gets the currency prefix, for example "12.50" becomes "¥12.50".
                                Text(if (state.balanceText == "--") "--" else "¥${state.balanceText}", Modifier, AppColors.textPrimary, fontWeight = FontWeight.SemiBold, style = AppTypography.body)
                            }
                            // The insufficiency hint is tappable, and its wording invites a
                            // recharge, only when onRecharge is supplied.
                            if (state.balanceInsufficient) {
                                val hintText = if (onRecharge != null) "余额不足，去充值" else "余额不足"
                                val rechargeClick = if (onRecharge != null) {
                                    Modifier.clickable { onRecharge() }
                                } else {
                                    Modifier
                                }
                                Text(
                                    hintText,
                                    Modifier
                                        .align(Alignment.End)
                                        .then(rechargeClick),
                                    AppColors.price,
                                    style = AppTypography.hint,
                                )
                            }
                        }
                        CheckoutPaymentGroup.Alipay -> {
                            Spacer(Modifier.height(AppSpacing.medium))
                            Text("将调起支付宝完成付款", color = AppColors.textHint, style = AppTypography.hint)
                            // The method's detail line is added only when it is not blank.
                            state.selectedMethod?.detail?.takeIf(String::isNotBlank)?.let { detail ->
                                Text(detail, color = AppColors.textHint, style = AppTypography.hint)
                            }
                        }
                        CheckoutPaymentGroup.Online -> {
                            Spacer(Modifier.height(AppSpacing.medium))
                            // The hint text depends on whether the selected kind is YikeWechat;
                            // every other Online kind gets the second wording.
                            Text(if (selectedKind == CheckoutPaymentKind.YikeWechat) "将进入微信小程序完成付款" else "将进入支付宝小程序完成付款", color = AppColors.textHint, style = AppTypography.hint)
                            Spacer(Modifier.height(AppSpacing.medium))
                            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                                // Every Online method is listed, with selection matched by key so
                                // that just one row is marked; each row also applies its own
                                // enabled flag.
                                state.methods.filter { it.kind.group == CheckoutPaymentGroup.Online }.forEach { method ->
                                    CheckoutOnlineChannel(method, state.selectedKey == method.key, state.selectionEnabled && !state.loading, "${testTag}_${method.key}", onSelect)
                                }
                            }
                        }
                        CheckoutPaymentGroup.Transfer, null -> Unit
                    }
                    // Shows the error under the list when methods exist; when the list is empty
                    // the error was already shown by the empty branch, so it never appears twice.
                    state.error?.let { Text(it, color = AppColors.error, style = AppTypography.hint) }
                }
            }
            // Retry appears whenever there is an error and a handler, in either branch, and is
            // disabled while loading so a reload cannot be started twice.
            if (state.error != null && onRetry != null) {
                Text("重试", Modifier.align(Alignment.CenterHorizontally).clickable(enabled = !state.loading, onClick = onRetry).padding(AppSpacing.small), AppColors.textPrimary, style = AppTypography.body)
            }
        }
        // The integral section is hidden when its state is null, when its config is null or not
        // enabled, or when its API is marked unavailable.
        if (integral != null && integral.config?.enabled == true && !integral.apiUnavailable) {
            Spacer(Modifier.height(AppSpacing.medium))
            IntegralDeductionSection(
                state = integral,
                onAction = onIntegralAction,
                testTag = integralTestTag,
                enabled = state.selectionEnabled && !state.loading,
            )
        }
    }
}

/**
 * One selectable row for an online method: icon, title, optional detail line and a marker that
 * appears when the row is selected.
 */
@Composable
private fun CheckoutOnlineChannel(
    method: CheckoutPaymentMethod,
    selected: Boolean,
    enabled: Boolean,
    testTag: String,
    onSelect: (String) -> Unit,
) {
    // Modifier order matters: clip comes before background so the fill is rounded, and clickable
    // comes before padding so the padded area is also tappable.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .testTag(testTag)
            .semantics { this.selected = selected }
            .alpha(if (method.enabled) 1f else 0.6f)
            .clip(AppShapes.card)
            .background(if (selected) Color(0xFFFFFDF5) else AppColors.surface)
            .border(if (selected) AppBorders.emphasis else AppBorders.standard, if (selected) AppColors.actionGold else AppColors.border, AppShapes.card)
            .clickable(method.enabled && enabled, role = Role.RadioButton) { onSelect(method.key) }
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon follows the kind: YikeWechat gets one drawable and every other kind gets the
        // other.
        Image(
            painterResource(
                if (method.kind == CheckoutPaymentKind.YikeWechat) {
                    Res.drawable.bank_card_filled_wechat
                } else {
                    Res.drawable.submit_order_alipay
                },
            ),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
        )
        Spacer(Modifier.width(AppSpacing.small))
        Column(Modifier.weight(1f)) {
            Text(method.title, color = AppColors.textPrimary, style = AppTypography.sectionTitle, fontWeight = FontWeight.SemiBold)
            if (method.detail.isNotBlank()) {
                Text(method.detail, color = AppColors.textHint, style = AppTypography.hint)
            }
        }
        // The marker appears only when this row is selected and its method is enabled, so a
        // selected but disabled method shows no marker.
        if (selected && method.enabled) {
            Spacer(Modifier.width(AppSpacing.small))
            Text("可支付", color = AppColors.success, style = AppTypography.hint)
        }
    }
}
