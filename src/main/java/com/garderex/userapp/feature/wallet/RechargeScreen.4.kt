/*
 * Renders the method step of a wallet recharge flow from a RechargeState. It shows a surface card
 * of method tabs, then a second column that lists payment channels or receiving accounts for the
 * selected method. All selection lives in RechargeState, and choices are only reported upward
 * through onMethod and onAccount. Every click handler skips its callback when the tapped item is
 * already selected. Tabs come from rechargeVisibleTabs over availableMethods, and an empty result
 * shows a placeholder and suppresses the whole second column.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.RechargeAccount
import com.garderex.userapp.domain.model.RechargeMethod

/**
 * Shared heading and hint colours, read once from the theme so every label in this step uses the
 * same pair.
 */
private val RechargeText = AppColors.textPrimary
private val RechargeHint = AppColors.textHint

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
                                    onMethod(method)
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
                if (isOnlineRecharge(selected)) "支付渠道" else "收款账户",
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
                title = "支付宝",
                subtitle = "App 收银台",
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
                        title = if (method == RechargeMethod.YIKE_ALIPAY) "支付宝" else "微信支付",
                        subtitle = if (available) "可支付" else "微信支付暂时不可用",
                        method = method,
                        available = available,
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
